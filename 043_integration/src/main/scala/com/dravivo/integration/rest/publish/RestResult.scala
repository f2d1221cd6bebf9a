package com.dravivo.integration.rest.publish

import java.nio.charset.StandardCharsets

import com.dravivo.basis.value.{BinaryValue, PrimitiveValue}
import com.dravivo.integration.http.LogContext
import com.dravivo.m2ee.api.IMxRuntimeResponse
import org.apache.commons.io.IOUtils

import scala.util.Using

/** Writes a response type to the runtime response: status, then headers, then the body. */
object RestResult {
  def apply(responseType: ResponseType, response: IMxRuntimeResponse)(implicit logContext: LogContext): Unit = responseType match {
    case v: ValueResponse =>
      if (logContext.logger.isTraceEnabled)
        logContext.logger.trace(s"Responding with status ${v.statusCode.intValue}\n${v.headers.mkStringTrace}")
      response.setStatus(v.statusCode.intValue)
      v.headers.foreach((name, value) => response.addHeader(name, value))
      streamResponseContent(response, v.content)
  }

  /** A binary value is streamed and closed; any other value is sent as its UTF-8 text. */
  def streamResponseContent(response: IMxRuntimeResponse, content: Option[PrimitiveValue]): Unit = content.foreach {
    case b: BinaryValue => Using.resource(b)(v => IOUtils.copy(v.value, response.getOutputStream))
    case v => response.getOutputStream.write(v.stringValue.getBytes(StandardCharsets.UTF_8))
  }
}
