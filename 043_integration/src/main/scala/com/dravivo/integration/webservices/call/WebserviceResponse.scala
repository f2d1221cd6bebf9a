/*
 * Wraps the HTTP response of a SOAP call. Callers read either the raw stream or the first element
 * of the parsed SOAP body as UTF-8 bytes. Closing a WebserviceResponse closes the HTTP response,
 * and closing a BodyResponse closes the stream it was parsed from.
 */
package com.dravivo.integration.webservices.call

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.http.{HttpHeaders, HttpResponseImpl}
import org.apache.axiom.attachments.Attachments
import org.apache.axiom.om.{OMElement, OMXMLBuilderFactory}

import scala.jdk.CollectionConverters._

/** The response of a SOAP call: its raw content, and the content of its SOAP body. */
class WebserviceResponse(response: HttpResponseImpl, service: ImportedService) extends AutoCloseable {
  def content: Option[InputStream] = response.getStream

  /** The first element in the SOAP body (the operation's response element), read from a MTOM message too. */
  def bodyResponse: BodyResponse = {
    // Throws rather than returning an empty result when the response has no content.
    val stream = response.getStream.getOrElse(throw new IllegalStateException("No content was received in response"))
    // A missing Content-Type is treated as plain XML.
    val contentType = response.headers.getFirst(HttpHeaders.`Content-Type`).getOrElse("text/xml")
    val builder =
      // A multipart/related (MTOM) response is read through Attachments with the full content
      // type, which carries the MIME boundary. Any other type is parsed as a plain SOAP stream
      // with no encoding given.
      if (contentType.toLowerCase.startsWith("multipart/related")) OMXMLBuilderFactory.createSOAPModelBuilder(new Attachments(stream, contentType))
      else OMXMLBuilderFactory.createSOAPModelBuilder(stream, null)
    val body = builder.getSOAPEnvelope.getBody
    // Non-element children such as whitespace are skipped, and an empty body gives a BodyResponse
    // with no content.
    val element = body.getChildElements.asScala.collectFirst { case e: OMElement => e }
    new BodyResponse(element.map(_.toString.getBytes(UTF_8)), stream)
  }

  override def close(): Unit = response.close()
}

class BodyResponse(bytes: Option[Array[Byte]], source: InputStream) extends AutoCloseable {
  /**
   * Each call returns a new stream over the same bytes, so the content can be read more than once.
   */
  def content: Option[InputStream] = bytes.map(new ByteArrayInputStream(_))
  /**
   * No body element yields an empty stream instead of None.
   */
  def getStream: InputStream = content.getOrElse(new ByteArrayInputStream(Array.emptyByteArray))
  override def close(): Unit = source.close()
}

object WebserviceResponse {
  def apply(response: HttpResponseImpl, service: ImportedService): WebserviceResponse = new WebserviceResponse(response, service)
}
