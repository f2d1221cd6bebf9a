/*
 * Decides which session a request to a published OData service runs under, or which error response
 * rejects it. With no authentication types configured the request runs in a system session.
 * Otherwise an Authenticator built from the service's allowed roles and authentication types
 * checks the request, and failures map to error responses. An authorized user gets headers from
 * the authentication microflow copied onto the response, must pass the service's role check, and
 * is wrapped as NoLogoutSession for session logins and AutoLogoutSession for the others.
 */
package com.dravivo.integration.odata.publish

import com.dravivo.basis.action.Context

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.Accept
import com.dravivo.basis.session.Session
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.authentication.{AuthenticationFailed, Authenticator, Authorized, Error, NeedPayment, Unauthorized}
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.integration.model.session.{AutoLogoutSession, ILogoutSession, NoLogoutSession, SystemSession}
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.requesthandlers.SetRequestResponse
import com.dravivo.integration.rest.publish.{InvalidResponse, RestMicroflowDefinition, ServiceNotFoundResponse, UnauthorizedResponse, ValueResponse}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

object ODataAuthentication {

  def apply(integration: InternalIntegration, logger: ILogNode, service: PublishedODataService, request: IMxRuntimeRequest,
            response: IMxRuntimeResponse, activeSession: () => Option[Session] = () => None): Either[ValueResponse, ILogoutSession] = {

    val accept = request.accept(service.model.oDataVersion)

    // With no authentication configured, neither the user nor the role check runs.
    if (service.model.authenticationTypes.isEmpty) {
      Right(new SystemSession(integration.core))
    } else {
      // Passed to the Authenticator so it can attach this request and response to a context it
      // creates.
      def setContextSession(context: Context): Unit = {
        SetRequestResponse(request, response)(context)
      }

      val basicAuthenticator = new Authenticator(integration, logger, setContextSession, service.model.allowedUserRoles,
        service.model.authenticationTypes, activeSession, RestMicroflowDefinition(service))
      basicAuthenticator.authenticate(request) match {
        // This case must stay above the general Authorized case, which would also match session
        // logins.
        case (Authorized(session, ModelRestAuthenticationType.SESSION), maybeBundle) =>
          propagateHeaders(maybeBundle, response)

          // Headers are copied before the role check, so they reach the response even when the
          // roles reject the user.
          validateUserRoles(session, service, Some(accept), logger)
            .map(s => NoLogoutSession(s))
        case (Authorized(session, _), maybeBundle) =>
          propagateHeaders(maybeBundle, response)

          validateUserRoles(session, service, Some(accept), logger)
            .map(s => new AutoLogoutSession(s, integration.core))
        // The authenticator has already built the complete response here, so it is returned
        // unchanged.
        case (AuthenticationFailed(r), _) =>
          Left(r)
        case (Unauthorized(message), _) =>
          Left(UnauthorizedResponse(message, Some(accept), request.getHttpServletRequest.getServerName))
        // NeedPayment and Error become 402 and 500 status responses that carry the authenticator's
        // message.
        case (NeedPayment(message), _) =>
          Left(
            InvalidResponse(
              StatusErrorResponse(
                StatusCodes.PaymentRequired,
                message
              ),
              Some(accept)
            )
          )
        case (Error(message), _) =>
          Left(
            InvalidResponse(
              StatusErrorResponse(
                StatusCodes.InternalServerError,
                message
              ),
              Some(accept)
            )
          )
      }
    }
  }

  private def validateUserRoles(session: Session, service: PublishedODataService, accept: Option[Accept],
                                logger: ILogNode): Either[ValueResponse, Session] = {
    // The role check runs against a new context created from the authenticated session.
    val isAllowed = service.security.hasAccess(session.createContext(), service)
    if (isAllowed) {
      Right(session)
    } else {
      logger.warn(s"User '${session.getUserName}' tried accessing service '${service.model.path}' but has no user roles for this service.")

      // A user without roles gets not-found for the service path, not forbidden; only the warning
      // log records who tried.
      Left(ServiceNotFoundResponse(service.model.path, accept))
    }
  }

  // copies the headers set by the authentication microflow onto the runtime response
  private def propagateHeaders(maybeBundle: Option[HttpMicroflowParameterBundle], response: IMxRuntimeResponse): Unit = {
    // Nothing is copied when there is no bundle or when the bundle has no HTTP response.
    maybeBundle.flatMap(_.httpResponse) match {
      case Some(res) =>
        res.headers.foreach((name, value) => response.addHeader(name, value))
      case None =>
    }
  }
}
