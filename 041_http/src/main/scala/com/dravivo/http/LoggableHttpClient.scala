/*
 * Executes Apache HTTP requests and, when the log node has trace enabled, writes each request and
 * response to it, including headers and body. To log a body without consuming it, the entity is
 * buffered in memory and set back on the message. A traced response is then turned into a reusable
 * one, so it can be read again. A request carrying an Expect header gets expect-continue switched
 * on in its config before it is sent.
 */
package com.dravivo.http

import scala.util.Using
import com.dravivo.integration.util.CastExtensions._

import java.io.ByteArrayOutputStream
import com.dravivo.logging.ILogNode
import com.dravivo.integration.util.PrivilegedUtil
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.BufferedHttpEntity
import org.apache.http.impl.client.CloseableHttpClient

class LoggableHttpClient(logNode: ILogNode, innerClient: CloseableHttpClient) extends HttpExecutor {
  import com.dravivo.integration.util.OutputStreamUtil._

  def execute(httpRequest: HttpRequestBase): HttpResponseImpl = {
    logRequest(httpRequest)
    // An Expect header only takes effect when expect-continue is enabled in the request config
    if (httpRequest.containsHeader(HttpHeaders.Expect)) {
      // Copying the existing config keeps its other settings; a request without a config starts
      // from the defaults.
      val requestConfig = Option(httpRequest.getConfig)
        .map(RequestConfig.copy(_))
        .getOrElse(RequestConfig.custom())
      httpRequest.setConfig(requestConfig.setExpectContinueEnabled(true).build())
    }
    val response = PrivilegedUtil.withPrivileged(
      new HttpResponseImpl(innerClient.execute(httpRequest))
    ).get
    logResponse(httpRequest, response)
  }

  private def logRequest(request: HttpRequestBase): Unit = {
    if (logNode.isTraceEnabled) {
      val contentOption = request.as[HttpEntityEnclosingRequest]
        .flatMap { request =>
          Option(request.getEntity).map { entity =>
            // Buffering reads the whole body into memory. Setting the buffered entity back on the
            // request lets the client still send the body after it has been logged.
            val repeatableEntity = new BufferedHttpEntity(entity)
            request.setEntity(repeatableEntity)
            entity -> repeatableEntity
          }
        }
        .map {
          case (_, repeatableEntity) =>
            httpEntityContent(repeatableEntity)
        }

      logNode.trace(
        s"""Request content for ${request.getMethod} request to ${request.getURI} ${request.getProtocolVersion.toString}
${HttpHeaders(request).mkStringTrace}${contentOption.fold("")("\n\n" + _)}""")
    }
  }

  private def httpEntityContent(repeatableEntity: BufferedHttpEntity): String = {
    Using.resource(new ByteArrayOutputStream()) { outStream =>
      repeatableEntity.writeTo(outStream)
      outStream.mkString
    }
  }

  private def logResponse(request: HttpRequestBase, response: HttpResponseImpl): HttpResponseImpl = {
    if (logNode.isTraceEnabled) {
      // The response is buffered the same way, so the body written to the log is still there for
      // the caller.
      val contentOption = Option(response.response.getEntity)
        .map { entity =>
          val repeatableEntity = new BufferedHttpEntity(entity)
          response.response.setEntity(repeatableEntity)
          entity -> repeatableEntity
        }
        .map {
          case (entity, repeatableEntity) =>
            httpEntityContent(repeatableEntity)
        }

      logNode.trace(
        s"""Response content for ${request.getMethod} request to ${request.getURI}
${response.httpVersion} ${response.statusCode} ${response.reasonPhrase}
${response.headers.mkStringTrace}${contentOption.fold("")("\n\n" + _)}""")
      // Only traced responses are converted; untraced ones are returned as received.
      response.toReusableHttpResponse
    } else {
      response
    }
  }

  /**
   * The inner client is closed only if one was given.
   */
  def close(): Unit = {
    if (innerClient != null) {
      innerClient.close()
    }
  }
}
