/*
 * Runs a ServiceModule on each request and turns any failure into an HTTP reply. OData failures
 * keep their own status code and error body; every other failure becomes an internal server error.
 * The companion's write copies a ValueResponse's status, headers and content onto the runtime
 * response.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.basis.session.Session
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.http.HttpHeaders._
import com.dravivo.integration.data.odata.ODataException
import com.dravivo.integration.rest.publish.{ InternalServerErrorResponse, InvalidResponse, ServiceModule, ValueResponse, RestResult }
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.m2ee.api.{ IMxRuntimeRequest => MxRuntimeRequest, IMxRuntimeResponse => MxRuntimeResponse }

import scala.util.{ Failure, Success }

object ServiceRequestHandler {

  import RestResult.streamResponseContent

  /**
   * Status and headers are set before the content is streamed, because streaming can commit the
   * response.
   */
  def write(valueResponse: ValueResponse, response: MxRuntimeResponse): Unit = {
    response.setStatus(valueResponse.statusCode.intValue)
    valueResponse.headers.foreach {
      case (name, value) => response.addHeader(name, value)
    }
    streamResponseContent(response, valueResponse.content)
  }

}

class ServiceRequestHandler(serviceModule: ServiceModule) extends RequestHandler {

  import ServiceRequestHandler._

  /**
   * Used both as the log message and as the body of the 500 reply.
   */
  private val exceptionOccurred = "Exception occurred while processing REST request."

  override def processRequest(request: MxRuntimeRequest, response: MxRuntimeResponse, path: String): Unit = {
    // The session is passed as a function, so the module looks it up only if it needs it.
    serviceModule.handle(request, response, session(request) _) match {
      case Success(_) =>
      // Nothing needs to be done anymore.
      case Failure(e: ODataException) =>
        val statusCode = e.statusErrorResponse.statusCode.intValue
        // Only 5xx codes are logged as errors, so 503 goes to error and 404 to debug, with the
        // exception attached either way.
        statusCode match {
          case s if s >= 500 && s <= 599 =>
            serviceModule.logger.error(exceptionOccurred, e)
          case _ =>
            serviceModule.logger.debug(s"Responding to client with status code $statusCode.", e)
        }
        // The error body is rendered to suit the request's Accept value.
        write(InvalidResponse(e.statusErrorResponse, request.accept), response)
      case Failure(e) =>
        serviceModule.logger.error(exceptionOccurred, e)
        write(InternalServerErrorResponse(exceptionOccurred, request.accept), response)
    }
  }

  /**
   * The empty second parameter list allows partial application; a null or non-Session value gives
   * None.
   */
  private def session(request: MxRuntimeRequest)() =
    Option(getSessionFromRequest(request, true)) flatMap {
      _.as[Session]
    }

}
