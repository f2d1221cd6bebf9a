/*
 * Wraps a servlet request and response behind MxRuntimeResponse. Content type, status, headers and
 * errors pass straight to the servlet response. getWriter wraps the output stream once and keeps
 * that writer, after which getOutputStream refuses. All cookie overloads go through two private
 * createCookie methods, which set Secure and attach the SameSite policy's jettyComment only when a
 * forwarded-protocol header says https.
 */
package com.dravivo.m2ee.appcontainer.server.request

import com.dravivo.m2ee.api.MxRuntimeResponse
import com.dravivo.m2ee.appcontainer.server.SameSitePolicy
import javax.servlet.http.{Cookie, HttpServletRequest, HttpServletResponse}
import java.io._

class HttpMxRuntimeResponse(request: HttpServletRequest, httpResponse: HttpServletResponse, sameSitePolicy: SameSitePolicy) extends MxRuntimeResponse {
  /**
   * Set on the first getWriter call; once present, getOutputStream throws.
   */
  private var writer: Option[Writer] = None

  override def getContentType(): String = httpResponse.getContentType

  override def getCharacterEncoding(): String = httpResponse.getCharacterEncoding

  override def setContentType(contentType: String): Unit = httpResponse.setContentType(contentType)

  override def setCharacterEncoding(charset: String): Unit = httpResponse.setCharacterEncoding(charset)

  @throws[IOException]
  override def getWriter(): Writer = writer.getOrElse {
    // No charset is passed, so the writer uses the platform default encoding, not the response's
    // character encoding.
    val newWriter = new OutputStreamWriter(httpResponse.getOutputStream)
    writer = Some(newWriter)
    newWriter
  }

  override def sendError(badRequest: String): Unit = {
    try {
      // The status is always 500 whatever the message, and an IOException is rethrown unchecked.
      httpResponse.sendError(500, badRequest)
    } catch {
      case e: IOException => throw new RuntimeException(e)
    }
  }

  override def setStatus(status: Int): Unit = httpResponse.setStatus(status)

  override def addHeader(key: String, value: String): Unit = httpResponse.addHeader(key, value)

  @throws[IOException]
  override def getOutputStream(): OutputStream = {
    if (writer.nonEmpty)
      throw new RuntimeException("getWriter has already been called")
    httpResponse.getOutputStream
  }

  override def addCookie(key: String, value: String, isHttpOnly: Boolean): Unit = {
    addCookie(key, value, isHttpOnly, false)
  }

  override def addCookie(key: String, value: String, isHttpOnly: Boolean, isHostOnly: Boolean): Unit = {
    val rootCookie = createCookie(key, value, isHttpOnly, isHostOnly)
    // These overloads always use path "/" and set no domain or max age.
    rootCookie.setPath("/")
    httpResponse.addCookie(rootCookie)
  }

  override def addCookie(key: String, value: String): Unit = addCookie(key, value, false)

  override def addCookie(key: String, value: String, path: String, domain: String, expiry: Int): Unit = {
    addCookie(key, value, path, domain, expiry, false)
  }

  override def addCookie(key: String, value: String, path: String, domain: String, expiry: Int, isHttpOnly: Boolean): Unit = {
    addCookie(key, value, path, domain, expiry, isHttpOnly, false)
  }

  override def addCookie(key: String, value: String, path: String, domain: String, expiry: Int, isHttpOnly: Boolean, isHostOnly: Boolean): Unit = {
    val cookie = createCookie(key, value, path, domain, expiry, isHttpOnly, isHostOnly)
    httpResponse.addCookie(cookie)
  }

  override def getHttpServletResponse(): HttpServletResponse = httpResponse

  private def createCookie(key: String, value: String, isHttpOnly: Boolean, isHostOnly: Boolean): Cookie = {
    // Only proxy headers decide https; the request's own scheme is not checked. Matching ignores
    // case, and a missing header gives false because equalsIgnoreCase returns false for null.
    val hasProtoHttps = hasHeaderValue("X-Forwarded-Proto", "https")
    val hasSchemeHttps = hasHeaderValue("X-Forwarded-Scheme", "https")
    val isHttps = hasProtoHttps || hasSchemeHttps

    // The "__Host-" prefix is added only for host-only cookies over https. For example, key "sid"
    // becomes "__Host-sid", but over plain http it stays "sid".
    val cookie = new Cookie(if (isHostOnly && isHttps) "__Host-" + key else key, value)
    cookie.setHttpOnly(isHttpOnly)
    cookie.setSecure(isHttps)

    if(isHttps) {
      cookie.setComment(sameSitePolicy.jettyComment)
    }

    cookie
  }

  private def hasHeaderValue(headerName: String, value: String): Boolean = value.equalsIgnoreCase(request.getHeader(headerName))

  private def createCookie(key: String, value: String, path: String, domain: String, expiry: Int, isHttpOnly: Boolean, isHostOnly: Boolean): Cookie = {
    val cookie = createCookie(key, value, isHttpOnly, isHostOnly)
    cookie.setPath(path)
    cookie.setDomain(domain)
    cookie.setMaxAge(expiry)
    cookie
  }
}
