/*
 * Serves REST requests for one handler name: it logs the request and works out the path left after
 * the handler's prefix. That path goes to the operation processors, then to the service
 * processors. A processor's response is written through RestResult, and a 404 is sent when none
 * gives one. The path that applied is then stored for the current thread.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.basis.session.Session
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.http.{ LogContext, MxRuntimeRequestUtil }
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model._
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.{ IteratorUtil, UriUtil }
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{ IMxRuntimeRequest => MxRuntimeRequest, IMxRuntimeResponse => MxRuntimeResponse }

import scala.util.matching.Regex

class RestRequestHandler(handlerName: HandlerName, integration: InternalIntegration, logNode: ILogNode)
  extends RequestHandler {

    import IteratorUtil._
    import MxRuntimeRequestUtil._

    /**
     * Operation processors are listed first, so firstDefined consults them before the service
     * processors.
     */
    private val processors = Vector(
      new RestOperationProcessors(handlerName, integration, logNode),
      new RestServiceProcessors(handlerName, integration, logNode))

    /**
     * Per-thread slot, because one handler instance serves concurrent requests; each call
     * overwrites it.
     */
    private val requestPath = new ThreadLocal[String]

    override def processRequest(request: MxRuntimeRequest, response: MxRuntimeResponse, path: String): Unit = {
      implicit val logContext = LogContext(logNode, request)

      request.log()

      // The remaining path is computed once and shared by all processors
      val remainingPath = handlerName.remainingPath(request.getHttpServletRequest)

      // None here means no processor handled the path.
      val processorResponse =
        processors.firstDefined(
          _.process(
            remainingPath,
            createRequestType(_, request),
            SetRequestResponse(request, response)))

      processorResponse.fold(processNotFound(request, response)) {
        RestResult(_, response)
      }

      // Falls back to the raw resource path when nothing matched, as after a 404, or the match
      // carries no request path.
      requestPath.set(processorResponse.flatMap(_.requestPath).getOrElse(request.getResourcePath))
    }

    private def createRequestType(pathMatch: Regex.Match, request: MxRuntimeRequest) =
      new RequestType(pathMatch, request, session(request) _)

    private def processNotFound(request: MxRuntimeRequest, response: MxRuntimeResponse) = {
      if (logNode.isDebugEnabled)
        logNode.debug(s"Responding with 404 Not Found, because no operation matches ${UriUtil.fullUrl(request)}")
      response.setStatus(404)
    }

    /**
     * The empty second parameter list lets callers pass session(request) _ as a deferred lookup; a
     * null or non-Session value gives None.
     */
    private def session(request: MxRuntimeRequest)() =
      Option(getSessionFromRequest(request, true)) flatMap {
        _.as[Session]
      }

  }
