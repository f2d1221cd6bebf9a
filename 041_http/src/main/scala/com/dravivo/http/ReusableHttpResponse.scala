package com.dravivo.http

import java.io.{ByteArrayInputStream, InputStream}

import org.apache.http.client.methods.CloseableHttpResponse

/** The whole content of a stream, read once and closed, that can be read again any number of times. */
case class ReusableStream(stream: InputStream) {
  val bytes: Array[Byte] = try stream.readAllBytes() finally stream.close()
  def newStream: InputStream = new ByteArrayInputStream(bytes)
}

/** A response whose content is buffered, so that each getStream starts at the beginning. */
class ReusableHttpResponse(response: CloseableHttpResponse, content: ReusableStream) extends HttpResponseImpl(response) {
  override def getStream: Option[InputStream] = Some(content.newStream)
}
