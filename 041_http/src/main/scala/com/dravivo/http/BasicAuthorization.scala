/*
 * Reads the username and password from a request's Basic Authorization header. It returns None
 * when the header is missing or uses another scheme.
 */
package com.dravivo.http

import com.dravivo.http.constants.HttpConstants
import com.dravivo.http.constants.HttpConstants.BASIC_AUTHENTICATION
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.m2ee.api.IMxRuntimeRequest

object BasicAuthorization {

  def apply(request: IMxRuntimeRequest): Option[(String, String)] = {
    val authHeader = Option(request.getHeader(HttpConstants.HEADER_AUTHORIZATION))

    authHeader.filter(_.startsWith(BASIC_AUTHENTICATION)).map { value =>
      val decodedString = value.substring(BASIC_AUTHENTICATION.length).trim.toDecodedBase64String
      // When splitOnFirst gives no password part, the password becomes an empty string.
      val (username, password) = decodedString.splitOnFirst(':')

      username -> password.getOrElse("")
    }
  }
}
