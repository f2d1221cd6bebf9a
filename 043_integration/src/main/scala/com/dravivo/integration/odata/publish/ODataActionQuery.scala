/*
 * Runs a microflow published as an OData action and turns the outcome into an HTTP response. apply
 * finds the published microflow by its exposed name, and produce answers with a response that
 * reads the request body. One Either chain checks, in this order, access to the microflow, the
 * POST method, parsing of the body, and conversion of every declared parameter. The first Left
 * becomes the response; only if every step passes is the microflow executed in a transaction.
 */
package com.dravivo.integration.odata.publish

import akka.http.scaladsl.model.StatusCodes._
import com.dravivo.basis.action.Context

import scala.util.{Failure, Success}
import akka.http.scaladsl.model.headers.Accept
import cats.implicits._
import com.dravivo.basis.value.DravivoValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.data.odata.HttpResponse
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.odata.{PublishedODataMicroflow, PublishedODataService}
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.query.RestResultProducer
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.integration.rest.publish._
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.systemwideinterfaces.core.IContext

object ODataActionQuery {

  val metricName: String = "mx.odata.publish.actions"

  def apply(service: PublishedODataService, actionExposedName: String, request: HttpRequest,
             metrics: ODataPublishMetrics, integration: InternalIntegration): ODataActionQuery = {

    val publishedMicroflow = service.microflowByExposedName(actionExposedName)
    val actionParameters = new ActionParameters(integration.core)

    new ODataActionQuery(service, publishedMicroflow, request, metrics, integration, actionParameters)
  }
}

class ODataActionQuery(service: PublishedODataService, publishedMicroflow: PublishedODataMicroflow,
                        request: HttpRequest, metrics: ODataPublishMetrics, integration: InternalIntegration,
                        actionParameters: ActionParameters) extends RestResultProducer {

  /**
   * Computed once at construction; the access check, the execution call and every log message all
   * use this qualified name.
   */
  private val microflowName: String = publishedMicroflow
    .microflow
    .qualifiedName

  private def logger = integration.core.getLogger(IntegrationConstants.ODataLogNodeName)

  /**
   * Wrapped in Some because the shared response builders take an optional Accept; the header is
   * read according to the service's OData version.
   */
  private def accept: Option[Accept] = request.headers.accept(service.model.oDataVersion).some

  override def produce(context: Context): HttpResponse.HttpResponse[ResponseType] = {
    logger.trace(s"Received a request for executing action '${publishedMicroflow.exposedName}'.")
    // Counted before any check runs, so requests later rejected for access, method or parameters
    // still count as invocations.
    metrics.onPublishedMicroflowInvoked(publishedMicroflow.model.id)

    HttpResponse.fromBody { inputStream =>
      val result = for {
        // Access comes before the method check, so a caller without access gets not-found even for
        // a GET, and the body is read only after both checks pass.
        _ <- checkMicroflowAccess(context)
        _ <- checkRequestMethod
        // A body that cannot be parsed stops the chain with a bad-request response; otherwise
        // .toEither lets all parameter failures come back together as one unprocessable response.
        jsObject <- actionParameters.parseBody(inputStream, request.charset)
          .leftMap(BadRequestResponse(_, accept))
        // validate and convert every parameter value, collecting all errors
        parameters <- publishedMicroflow.parameters
          .toVector
          .traverse(actionParameters.createParameterValue(context, _, jsObject))
          .toEither
          .leftMap(details => UnprocessableResponse("Invalid parameter list", details.toList, accept))
      } yield executeMicroflow(context, parameters.toMap)
      result.merge
    }
  }

  private def checkMicroflowAccess(context: IContext): Either[ResponseType, Unit] = {
    val microflow = integration
      .componentStore
      .microflows()(microflowName).asInstanceOf[ModelMicroflow]

    val access = new ProjectSecurity(integration.projectStore.getSecurity)
      .hasAccess(context, microflow)

    // A denial becomes not-found, not forbidden, so the caller sees the same answer as for an
    // action that does not exist.
    Either.cond(access, (), noMicroflowAccess)
  }

  private def checkRequestMethod: Either[ResponseType, Unit] = {
    // Only POST runs an action; the method-not-allowed response names POST as the single allowed
    // method.
    Either.cond(request.method == ModelHttpMethod.POST, (), methodNotAllowed)
  }

  private def executeMicroflow(context: IContext, parameters: Map[String, Option[DravivoValue]]): ResponseType = {
    logger.trace(s"Executing microflow '$microflowName'.")

    integration
      .executeMicroflow(context, microflowName, parameters, withTransaction = true) match {
      // Any value the microflow returns is dropped; success is always 204 with no body and no
      // extra headers.
      case Success(_) => new ValueResponse(None, HttpHeaders(), NoContent)
      case Failure(exception) => internalServerError(exception)
    }
  }

  private def noMicroflowAccess: ValueResponse = {
    logger.debug(s"The user does not have access to microflow '$microflowName'.")
    ResourceNotFoundResponse(accept)
  }

  private def methodNotAllowed: ValueResponse = {
    logger.trace(s"Method '${request.method}' not allowed.")
    MethodNotAllowedResponse(request.uri.path.toString(), accept, List(ModelHttpMethod.POST))
  }

  private def internalServerError(cause: Throwable): ValueResponse = {
    val message = s"An exception occurred while executing microflow '$microflowName', " +
        s"published as action '${publishedMicroflow.exposedName}' of service '${service.name}'."

    logger.error(message, cause)

    // The microflow, action and service names and the exception reach only the log; the client
    // gets a generic message.
    InternalServerErrorResponse("An error occurred.", accept)
  }
}
