/*
 * Turns a direct page URL into a 301 redirect to the root, with the page path moved into the
 * fragment and any query string kept. Paths with no matching page get 404 and a plain-text
 * message.
 */
package com.dravivo.webui.requesthandling

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.internal.WebUI

class PageUrlRequestHandler(webUI: WebUI) extends RequestHandler {

  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    if (webUI.getPageByUrl("/" + path).isEmpty) {
      response.setStatus(404)
      response.getWriter.write("Page not found")
    } else {
      val queryString = request.getHttpServletRequest.getQueryString
      val querySeparatorAndString = if (queryString != null && queryString.nonEmpty) "?"+queryString else ""
      val redirectTo = s"/$querySeparatorAndString#/${encode(path)}"
      response.setStatus(301)

      response.addHeader("Location", redirectTo)
    }
  }

  /**
   * Each segment is encoded on its own so the slashes survive. Because split drops a trailing
   * empty segment, a final slash is added back: "a b/c/" becomes "a+b/c/", and with query x=1 the
   * redirect is "/?x=1#/a+b/c/".
   */
  private def encode(value: String) : String = {
    val end = if (value.endsWith("/")) "/" else ""
    value.split("/").map(URLEncoder.encode(_, StandardCharsets.UTF_8.toString)).mkString("/") + end
  }

}
