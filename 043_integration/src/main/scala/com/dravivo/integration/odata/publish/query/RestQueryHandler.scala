/*
 * Picks and builds the handler that answers an OData REST request, based on which kind of
 * ODataPath was parsed. Service document, metadata, unbound action, change and data query paths
 * each get their own handler. Wrong paths and data queries that fail validation get an
 * ErrorQueryHandler, which writes an InvalidResponse matched to the request's Accept header. Most
 * branches build their handler inside Try, so a construction failure reaches the caller as a
 * Failure.
 */
package com.dravivo.integration.odata.publish.query

import akka.actor.ActorSystem
import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.HttpResponse
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.change.RetrieveResourceImpl
import com.dravivo.integration.data.odata.serialization.ODataSerialization
import com.dravivo.integration.data.odata.{OData4Version, StatusErrorResponse}
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.ODataPathParser.ODataWrongPath
import com.dravivo.integration.odata.publish._
import com.dravivo.integration.odata.publish.change.ChangeResultProducer
import com.dravivo.integration.odata.publish.uriparser.ODataUriParser
import com.dravivo.integration.requesthandlers.ServiceRequestHandler
import com.dravivo.integration.rest.publish.{InvalidResponse, ValueResponse}
import com.dravivo.m2ee.api.IMxRuntimeResponse

import scala.util.{Success, Try}

trait RestQueryHandler {
  def handle(context: Context, request: HttpRequest, response: IMxRuntimeResponse): HttpResponse[Unit]
}

/**
 * Base for handlers that return no value: handle calls handleWithoutRequestContent for its effect
 * on the response and wraps the Unit in HttpResponse.
 */
trait NoContentRestQueryHandler extends RestQueryHandler {
  def handle(context: Context, request: HttpRequest, response: IMxRuntimeResponse): HttpResponse[Unit] = {
    HttpResponse[Unit](handleWithoutRequestContent(context, request, response))
  }

  def handleWithoutRequestContent(context: Context, request: HttpRequest, response: IMxRuntimeResponse): Unit
}

/**
 * Ignores the context and request and always writes the fixed responseType.
 */
class ErrorQueryHandler(responseType: ValueResponse) extends RestQueryHandler {
  override def handle(context: Context, request: HttpRequest, response: IMxRuntimeResponse): HttpResponse[Unit] = {
    HttpResponse[Unit](handle(response))
  }

  def handle(response: IMxRuntimeResponse): Unit = {
    ServiceRequestHandler.write(responseType, response)
  }
}

object RestQueryHandler {

  def apply(
    oDataModule: ODataModule,
    request: HttpRequest,
    oDataPath: ODataPath,
    oDataVersion: OData4Version,
    logContext: LogContext,
    context: Context
  )(
    implicit actorSystem: ActorSystem
  ): Try[RestQueryHandler] = {
    import logContext.logger
    val integration = oDataModule.integration

    // Because this is an implicit def, a new RetrieveResourceImpl is built each time an implicit
    // one is needed in this scope.
    implicit def retrieveResource = new RetrieveResourceImpl(integration, logger)

    def errorHandler(statusErrorResponse: StatusErrorResponse): ErrorQueryHandler = {
      new ErrorQueryHandler(InvalidResponse(statusErrorResponse, request.headers.accept))
    }

    oDataPath match {
      case ODataServicePath(service) => {
        Try(new ODataServiceQuery(service, integration, oDataVersion, logContext))
      }

      case ODataMetadataPath(service) => {
        Try(ODataMetadataQuery(service, integration, logContext))
      }

      case ODataUnboundActionPath(service, name) => {
        // Success, unlike Try, does not catch anything, so an exception while building the action
        // query is thrown to the caller.
        Success(ODataActionQuery(service, name, request, oDataModule, integration).asQueryHandler(logContext))
      }

      case ODataWrongPath(_, statusErrorResponse) => {
        Success(
          new ErrorQueryHandler(InvalidResponse(statusErrorResponse, request.headers.accept))
        )
      }

      case oDataChange: ODataChange =>
        val changeResultProducer = ChangeResultProducer(request, oDataChange, oDataModule, integration, logger)
        // Only asQueryHandler is guarded; a failure in ChangeResultProducer on the line above is
        // thrown, not returned as Failure.
        Try(changeResultProducer.asQueryHandler(logContext))

      case dataPath: ODataQueryPath => {
        // A parse Failure passes straight through. After a successful parse, a Some from
        // validation yields an error handler, and None yields a DataQueryHandler with a serializer
        // for this service and version.
        ODataUriParser(dataPath, integration.core, logger, context)
          .map(query => {
            ValidateODataQuery(query, dataPath.service) match {
              case Some(statusErrorResponse) => errorHandler(statusErrorResponse)

              case _ => {
                val oDataSerialization = ODataSerialization(dataPath.service, oDataVersion, logger)
                new DataQueryHandler(
                  dataPath.service,
                  integration,
                  logContext,
                  oDataModule,
                  oDataSerialization,
                  query,
                  oDataVersion
                )
              }
            }
          })
      }
    }
  }
}
