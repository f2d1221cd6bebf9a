/*
 * Turns a runtime servlet request into an immutable HttpRequest value holding method, full URI
 * with query, headers, host:port and protocol. Parsing failures are returned as a Failure rather
 * than thrown.
 */
package com.dravivo.integration.odata.publish

import akka.http.scaladsl.model.Uri
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.{Success, Try}

case class HttpRequest(
                        method: ModelHttpMethod,
                        uri: Uri,
                        headers: HttpHeaders,
                        serverName: String,
                        httpVersion: String,
                      )

object HttpRequest {

  def from(request: IMxRuntimeRequest): Try[HttpRequest] = {
    // Uri parsing of the raw request path can throw, so it is wrapped in Try; a bad path
    // short-circuits the whole chain into Failure.
    Try(Uri(request.getHttpServletRequest.getRequestURI))
      .map { requestPath =>
        (
          requestPath,
          request.getHttpServletRequest.getQueryString
        )
      }
      .flatMap { case (requestPath, queryString) =>
        // A null query string means there is none, so the path is used as is; otherwise the raw
        // query is attached, and a malformed one becomes a Failure.
        Option(queryString)
          .map(q => Try(requestPath.withRawQueryString(q)))
          .getOrElse(Success(requestPath))
          .map { uriWithQuery =>
            // Built inside Try.map, so an exception from ModelHttpMethod.valueOf on an unknown
            // method also ends up as Failure; serverName is joined like "example.org:8080".
            HttpRequest(
              method = ModelHttpMethod.valueOf(request.getHttpServletRequest.getMethod),
              uri = uriWithQuery,
              headers = HttpHeaders(request),
              serverName = s"${request.getHttpServletRequest.getServerName}:${request.getHttpServletRequest.getServerPort}",
              httpVersion = request.getHttpServletRequest.getProtocol,
            )
          }
      }
  }

}
