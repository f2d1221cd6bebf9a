package com.dravivo.m2ee.appcontainer.server

/**
 * The SameSite attribute of the runtime's cookies, passed to Jetty through the cookie comment.
 */
sealed abstract class SameSitePolicy(val jettyComment: String)

object SameSitePolicy {
  case object Strict extends SameSitePolicy("__SAME_SITE_STRICT__")
  case object Lax extends SameSitePolicy("__SAME_SITE_LAX__")
  case object None extends SameSitePolicy("__SAME_SITE_NONE__")
}
