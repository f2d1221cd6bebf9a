package com.dravivo.integration.rest.publish

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.basis.session.Session
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation}
import com.dravivo.integration.requesthandlers.SetRequestResponse
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.language.implicitConversions
import scala.util.matching.Regex

/** One request to a published REST service: its path match, the runtime request and, looked up on demand, the caller's session. */
class RequestType(pathMatch: Regex.Match, val request: IMxRuntimeRequest, val session: () => Option[Session]) {
  def method: String = request.getHttpServletRequest.getMethod

  /** A path parameter, percent-decoded ('+' stays '+'). */
  def pathParameter(name: String): Option[String] =
    Option(pathMatch.group(name)).map(v => URLDecoder.decode(v.replace("+", "%2B"), UTF_8))

  lazy val body: Array[Byte] = request.getInputStream.readAllBytes()
}

/** What a REST processor answers, with the path of the operation it matched. */
case class ProcessorResponse(response: ResponseType, requestPath: Option[String])

object ProcessorResponse {
  implicit def toResponseType(processorResponse: ProcessorResponse): ResponseType = processorResponse.response
}

/** An operation of a published REST service, with the pattern its path template ("orders/{id}") gives below the service path. */
case class PublishedOperation(service: ModelPublishedRestService, operation: ModelPublishedRestServiceOperation) {
  private val template = operation.path.stripPrefix("/").stripSuffix("/")
  private val names = "\\{([^}/]+)\\}".r.findAllMatchIn(template).map(_.group(1)).toSeq
  val regex: Regex = new Regex(
    "\\{[^}/]+\\}".r.split(template).map(Regex.quote).zipAll(names.map(_ => "([^/]+)"), "", "").map(p => p._1 + p._2).mkString("^", "", "/?$"),
    names: _*)

  def requestPath: String = s"${service.path.stripSuffix("/")}/$template"
}

/** The processors of the published REST services registered at one handler path; None leaves the request to the next. */
abstract class RestProcessors(handlerName: HandlerName, integration: InternalIntegration) {
  def process(remainingPath: String, createRequestType: Regex.Match => RequestType, setRequestResponse: SetRequestResponse): Option[ProcessorResponse]

  protected lazy val operations: Vector[PublishedOperation] = for {
    service <- integration.model.restServices if HandlerName.create(service.path) == handlerName
    resource <- service.resources
    operation <- resource.operations
  } yield PublishedOperation(service, operation)

  /** CORS headers for a request from an origin the service's CORS configuration allows; none otherwise. */
  protected def cors(service: ModelPublishedRestService, request: IMxRuntimeRequest): Seq[(String, String)] = (for {
    config <- service.corsConfiguration
    origin <- Option(request.getHeader("Origin"))
    if config.allowedOrigins.forall(o => o.trim == "*" || o.split(',').map(_.trim).contains(origin))
  } yield Seq("Access-Control-Allow-Origin" -> origin) ++ Option.when(config.allowAuthentication)("Access-Control-Allow-Credentials" -> "true") ++
    config.maxAge.map("Access-Control-Max-Age" -> _)).getOrElse(Nil)
}
