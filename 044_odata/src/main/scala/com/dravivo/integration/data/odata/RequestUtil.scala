/*
 * Turns an Akka HTTP URI into request-path text and into a client error message.
 */
package com.dravivo.integration.data.odata

import akka.http.scaladsl.model.Uri

object RequestUtil {
  /** The decoded request path without its leading '/'. */
  def getRequestUri(uri: Uri): String = uri.path.toString.stripPrefix("/")

  /**
   * A given query replaces the URI's raw query string in the message.
   */
  def getCannotProcessUriMessage(uri: Uri, query: Option[String] = None): String = {
    val shown = query.fold(uri.toString)(q => uri.withRawQueryString(q).toString)
    s"Cannot process the URI '$shown'."
  }
}
