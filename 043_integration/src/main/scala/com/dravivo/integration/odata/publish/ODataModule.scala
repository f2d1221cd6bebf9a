/*
 * Serves requests to published OData services. The companion creates a module only when the model
 * publishes at least one OData service. handle turns the runtime request into an HttpRequest,
 * parses the OData path and authenticates against that path's service. It then writes an error
 * response or runs a RestQueryHandler inside a context of the authenticated session. Construction
 * failures become BadRequest ODataExceptions, and execution is monitored as an action keyed by the
 * request URI.
 */
package com.dravivo.integration.odata.publish

import java.io.ByteArrayInputStream
import java.io.InputStream

import scala.util.Failure
import scala.util.Success
import scala.util.Try
import scala.util.Using

import akka.actor.ActorSystem
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.Uri
import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.ActionMonitoring
import com.dravivo.basis.session.Languages
import com.dravivo.basis.session.Session
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.HttpResponse.RichHttpResponse
import com.dravivo.integration.data.odata.ODataException
import com.dravivo.integration.data.odata.OData4Version
import com.dravivo.integration.data.odata.RequestUtil
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.http.MxRuntimeRequestUtil.RichIMxRuntimeRequest
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.ODataPath
import com.dravivo.integration.odata.publish.query.ErrorQueryHandler
import com.dravivo.integration.odata.publish.query.RestQueryHandler
import com.dravivo.integration.rest.publish.ServiceModule
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.IntegrationConstants
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.systemwideinterfaces.core.IContext

object ODataModule {
  def apply(
    integration: InternalIntegration,
    languages: Languages,
    actorSystem: => ActorSystem
  ): Option[ODataModule] = {
    def create: ODataModule = {
      val logger = integration.core.getLogger(IntegrationConstants.ODataLogNodeName)
      new ODataModule(integration, languages, logger, actorSystem)
    }

    // When no OData service is published the result is None and create never runs, so the by-name
    // actorSystem is not evaluated.
    Option.when(integration.model.publishedODataServicesByPath.nonEmpty) {
      create
    }
  }
}

class ODataModule private[odata](
  override val integration: InternalIntegration,
  override val languages: Languages,
  override val logger: ILogNode,
  implicit val actorSystem: ActorSystem
) extends ServiceModule with ODataPublishMetrics {

  /**
   * activeSession defaults to a function returning None, and ODataAuthentication receives it as
   * given.
   */
  def handle(
    request: IMxRuntimeRequest,
    response: IMxRuntimeResponse,
    activeSession: () => Option[Session] = () => None): Try[RestQueryHandler] = {

    val logContext = LogContext(logger, request)
    request.log(logContext)

    HttpRequest.from(request).flatMap { httpRequest =>
      parseODataPath(httpRequest, request.getInputStream) {
        (inputStream, combinedQuery, oDataPath) =>
          ODataAuthentication(
            integration,
            logger,
            oDataPath.service,
            request,
            response,
            activeSession
          ) match {
            // Left means authentication produced a response to write, so the result is still
            // Success, carrying an ErrorQueryHandler that has already written to the response.
            case Left(writingResponse) =>
              val handler = new ErrorQueryHandler(writingResponse)
              handler.handle(response)
              Success(handler)
            case Right(authSession) =>
              // Using.resource releases the authenticated session once the query result is built,
              // including when building it throws.
              Using.resource(authSession) { session =>
                val context = session.createContext()
                // A missing OData-Version header gives null, which Option turns into None before
                // it reaches OData4Version.
                val oDataVersion = OData4Version(Option(request.getHeader(HttpHeaders.`OData-Version`)))
                val restQueryResponse = handleRestQuery(
                  httpRequest.copy(uri = combinedQuery),
                  response,
                  oDataPath,
                  context,
                  oDataVersion,
                  logContext
                )
                // The thunk hands over whichever stream parseODataPath chose, either the original
                // request stream or the in-memory copy.
                restQueryResponse.map(_.resolve(() => inputStream))
              }
          }
      }
    }
  }

  private def parseODataPath[T](
    httpRequest: HttpRequest,
    inputStream: InputStream
  )(f: (InputStream, Uri, ODataPath) => Try[T]): Try[T] = {
    def applyFunction(
      oDataPath: Try[(Uri, ODataPath)],
      stream: InputStream
    ): Try[T] = {
      oDataPath.flatMap {
        case (uri, path) => f(stream, uri, path)
      }
    }

    ODataPathParser(
      integration.model.publishedODataServicesByPath.values.toList,
      httpRequest,
      logger
    ) match {
      case Right(withoutInputStream) =>
        // No input stream is needed to parse the OData path, so use the original
        applyFunction(withoutInputStream(), inputStream)
      // The request body is read fully into memory here, so the parser can consume it and the body
      // stays readable afterwards.
      case Left(withInputStream) =>
        // Input stream is needed to parse the OData path, so use a copy
        Using.resource {
          new ByteArrayInputStream(inputStream.toByteArray)
        } { copiedInputStream =>
          val oDataPath = withInputStream(copiedInputStream)
          // Rewinds the copy to its start, so f sees the whole body again after the parser has
          // read from it.
          copiedInputStream.reset()
          // f runs inside Using, so the copied stream is still open while handle resolves the
          // response from it and is closed only after f returns.
          applyFunction(oDataPath, copiedInputStream)
        }
    }
  }

  private def handleRestQuery(
    request: HttpRequest,
    response: IMxRuntimeResponse,
    oDataPath: ODataPath,
    context: Context,
    oDataVersion: OData4Version,
    logContext: LogContext
  ): Try[HttpResponse[RestQueryHandler]] = {
    val restQueryHandler = RestQueryHandler(
      this,
      request,
      oDataPath,
      oDataVersion,
      logContext,
      context
    ).recoverWith {
      // An ODataException passes through unchanged to keep its own status; any other failure
      // becomes a 400 with the cannot-process-URI message, and the original exception is kept as
      // the cause.
      case odataEx: ODataException => Failure(odataEx)
      case ex =>
        Failure(new ODataException(
          StatusErrorResponse(
            StatusCodes.BadRequest,
            RequestUtil.getCannotProcessUriMessage(request.uri)
          ),
          Some(ex))
        )
    }

    // Run the handler and carry it along in the resulting response
    restQueryHandler.flatMap { handler =>
      // mapBoth replaces the Unit payload with the handler, so handle can return the handler after
      // resolving the response.
      handleRequest(handler, request, response, context).map(httpResponse =>
        httpResponse.mapBoth(_ => handler)
      )
    }
  }

  private def handleRequest(
    restQueryHandler: RestQueryHandler,
    request: HttpRequest,
    response: IMxRuntimeResponse,
    context: Context
  ): Try[HttpResponse[Unit]] = {
    // The request URI string is the monitored action's name, with execution type UNKNOWN.
    ActionMonitoring.monitor(
      integration.actionManager,
      integration.runtime.getLogManager,
      context,
      request.uri.toString,
      IContext.ExecutionType.UNKNOWN
    ) {
      // Wrapping in Try turns an exception thrown by the handler into a Failure instead of letting
      // it propagate.
      Try(restQueryHandler.handle(context, request, response))
    }
  }
}
