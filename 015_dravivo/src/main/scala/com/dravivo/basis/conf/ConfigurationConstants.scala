package com.dravivo.basis.conf

object ConfigurationConstants {

  // CoreConfiguration constants
  val SessionIdCookieNameKey          = "com.dravivo.core.SessionIdCookieName"
  /**
   * Value used for the session cookie name when the key above is not set.
   */
  val SessionIdCookieNameDefaultValue = "XASSESSIONID"
  /**
   * Entry limit of a state cache when none is given; negative leaves it unbounded (values stay soft).
   */
  val StateCacheMaximumSizeDefaultValue = -1L
}
