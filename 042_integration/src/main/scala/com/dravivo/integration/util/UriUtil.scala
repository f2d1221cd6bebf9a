package com.dravivo.integration.util

import com.dravivo.m2ee.api.IMxRuntimeRequest

object UriUtil {
  /** Joins two URI parts with exactly one slash between them. */
  def concat(base: String, path: String): String =
    if (base.isEmpty) path else base.stripSuffix("/") + "/" + path.stripPrefix("/")

  /** The request URL with its query string, if any. */
  def fullUrl(request: IMxRuntimeRequest): String = {
    val servletRequest = request.getHttpServletRequest
    val url = servletRequest.getRequestURL.toString
    Option(servletRequest.getQueryString).fold(url)(q => s"$url?$q")
  }
}
