package com.dravivo.basis.conf

object ConfigurationConstants {

  // CoreConfiguration constants
  val SessionIdCookieNameKey          = "com.dravivo.core.SessionIdCookieName"
  /**
   * Value used for the session cookie name when the key above is not set.
   */
  val SessionIdCookieNameDefaultValue = "XASSESSIONID"
}
