package com.dravivo.integration.http

import java.io.{StringWriter, Writer}

import akka.http.scaladsl.model.ContentType
import com.dravivo.m2ee.api.IMxRuntimeResponse

object MxRuntimeResponseUtil {
  implicit final class RichIMxRuntimeResponse(val response: IMxRuntimeResponse) extends AnyVal {
    def setContentType(contentType: ContentType): Unit = response.setContentType(contentType.value)

    /** Writes the body that f produces; f may still set headers, as the body is buffered before it is sent and traced. */
    def write(logContext: LogContext)(f: Writer => Unit): Unit = {
      val buffer = new StringWriter
      f(buffer)
      val body = buffer.toString
      if (logContext.logger.isTraceEnabled) logContext.logger.trace(s"Responding with body:\n$body")
      val writer = response.getWriter
      writer.write(body)
      writer.flush()
    }
  }
}
