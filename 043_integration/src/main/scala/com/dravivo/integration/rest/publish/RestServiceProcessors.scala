package com.dravivo.integration.rest.publish

import com.dravivo.http.HttpHeaders
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.requesthandlers.SetRequestResponse
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

/**
 * Answers the requests whose path an operation of the service has but whose method none has (operation processors go
 * first): a CORS preflight (OPTIONS) when the service has a CORS configuration, else 405 with the methods allowed there.
 */
class RestServiceProcessors(handlerName: HandlerName, integration: InternalIntegration, logNode: ILogNode)
  extends RestProcessors(handlerName, integration) {

  override def process(remainingPath: String, createRequestType: Regex.Match => RequestType,
                       setRequestResponse: SetRequestResponse): Option[ProcessorResponse] = {
    val matching = operations.flatMap(op => op.regex.findFirstMatchIn(remainingPath).map(op -> _))
    matching.headOption.map { case (op, pathMatch) =>
      val request = createRequestType(pathMatch).request
      val methods = matching.map(_._1.operation.httpMethod).distinct.toList
      val response =
        if (request.getHttpServletRequest.getMethod == "OPTIONS" && op.service.corsConfiguration.isDefined) {
          val requested = Option(request.getHeader("Access-Control-Request-Headers")).map("Access-Control-Allow-Headers" -> _)
          ValueResponse(None, HttpHeaders(cors(op.service, request) ++ requested :+ ("Access-Control-Allow-Methods" -> methods.map(_.name).mkString(", ")): _*))
        } else {
          logNode.debug(s"Method '${request.getHttpServletRequest.getMethod}' is not allowed for '$remainingPath'.")
          MethodNotAllowedResponse(remainingPath, request.accept, methods)
        }
      ProcessorResponse(response, Some(op.requestPath))
    }
  }
}
