/*
 * Wraps an Apache HTTP client response as this module's HttpResponse. The status line and headers
 * are read once, at construction, while the body stays in the underlying entity until a caller
 * reads it. A caller can read the body as a raw stream, as a cached string, or through a stream
 * whose close also releases the response. The companion copies a response into platform objects:
 * one response object, plus one header object per header pair that refers back to the response by
 * its id.
 */
package com.dravivo.http

import java.io.InputStream

import org.apache.http.client.methods.CloseableHttpResponse

import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.integration.model.constants.SystemModuleConstants._

object HttpResponseImpl {

  /**
   * The body is passed in separately, so nothing is read from the stream here; when content is
   * None, no content value is set.
   */
  def asDravivoObject(core: InternalCore, sudoContext: IContext, response: HttpResponseImpl, content: Option[String]): IDravivoObject = {
    val dravivoHttpResponse = core.instantiateLocal(sudoContext, HTTP_RESPONSE, true)

    dravivoHttpResponse.setValue(sudoContext, HTTP_MESSAGE_HTTP_VERSION, response.httpVersion)
    dravivoHttpResponse.setValue(sudoContext, HTTP_RESPONSE_STATUS_CODE, response.statusCode)
    dravivoHttpResponse.setValue(sudoContext, HTTP_RESPONSE_REASON_PHRASE, response.reasonPhrase)

    content.foreach(dravivoHttpResponse.setValue(sudoContext, HTTP_MESSAGE_CONTENT, _))
    response.headers foreach { (key, value) =>
      val newHeader = core.instantiateLocal(sudoContext, HTTP_HEADER, false)
      newHeader.setValue(sudoContext, HTTP_HEADER_KEY, key)
      newHeader.setValue(sudoContext, HTTP_HEADER_VALUE, value)
      newHeader.setValue(sudoContext, HTTP_HEADERS_ASSOCIATION, dravivoHttpResponse.getId)
    }
    dravivoHttpResponse
  }

}

class HttpResponseImpl(val response: CloseableHttpResponse) extends HttpResponse {
  private val statusLine = response.getStatusLine()
  val httpVersion = statusLine.getProtocolVersion.toString()
  val statusCode = statusLine.getStatusCode
  val reasonPhrase = statusLine.getReasonPhrase
  val headers = HttpHeaders(response)
  private var stringContent = Option.empty[String]

  /**
   * Only the single-byte read is overridden, so bulk reads fall back to InputStream's byte-by-byte
   * default. Closing releases the whole response, not just this stream.
   */
  private class ResponseInputStream(response: HttpResponseImpl, inner: InputStream) extends InputStream {
    override def read(): Int = inner.read()
    override def close(): Unit = response.close()
  }

  def close(): Unit = {
    getStream.foreach(_.close())
    response.close()
  }

  /**
   * Only 2xx codes count as success: 204 gives true, while 301 or 404 give false.
   */
  def isSuccess: Boolean = statusCode >= 200 && statusCode < 300

  /**
   * When there is no entity content, the response itself is returned unchanged.
   */
  def toReusableHttpResponse = getStream
    .map { stream =>
      new ReusableHttpResponse(response, ReusableStream(stream))
    }
    .getOrElse(this)

  def consumeAsString(): Option[String] = {
    // orElse is by-name, so the stream is read only on the first call that finds content; later
    // calls return the cached text even though the stream is drained. With no entity, nothing is
    // cached and the next call checks again.
    stringContent = stringContent.orElse(getStream.map(s => new String(s.readAllBytes())))
    stringContent
  }

  def getStream: Option[InputStream] = {
    Option(response.getEntity()).flatMap(e => Option(e.getContent()))
  }

  private def toHttpHeaders(headers: Vector[(String, String)]) = {
    headers
      .view
      .map { case (name, value) => new HttpHeader(name, value) }
      .toArray
  }

  override def getHttpVersion(): String = httpVersion
  override def getStatusCode(): Int = statusCode
  override def getReasonPhrase(): String = reasonPhrase
  override def getAllHeaders(): Array[HttpHeader] = toHttpHeaders(headers.headers)
  override def getHeaders(name: String): Array[HttpHeader] = {
    // The returned headers carry the name as the caller spelled it, paired with each matching
    // value.
    toHttpHeaders(headers(name).map(name -> _))
  }
  /**
   * Names are matched case-insensitively, and the first match in stored order wins; returns null
   * when no header matches.
   */
  override def getFirstHeader(name: String): HttpHeader = headers.headers
    .collectFirst {
      case (key, value) if name.equalsIgnoreCase(key) =>
        new HttpHeader(key, value)
    }
    .orNull
  override def getContent(): InputStream = getStream.orNull

  def closingContent: Option[InputStream] = getStream.map(new ResponseInputStream(this, _))
}
