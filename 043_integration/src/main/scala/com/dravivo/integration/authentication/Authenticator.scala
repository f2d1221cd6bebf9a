package com.dravivo.integration.authentication

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.Session
import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.basis.value.ObjectValue
import com.dravivo.http.BasicAuthorization
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.integration.model.rest.ModelRestAuthenticationType._
import com.dravivo.integration.rest.publish.{RestMicroflowDefinition, ValueResponse}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{AuthenticationRuntimeException, IDravivoObject}

import scala.util.Try

sealed trait AuthenticationResult
case class Authorized(session: Session, authenticationType: ModelRestAuthenticationType) extends AuthenticationResult
/** The authentication microflow refused and filled in the response itself. */
case class AuthenticationFailed(response: ValueResponse) extends AuthenticationResult
case class Unauthorized(message: String) extends AuthenticationResult
/** The licence allows no further session. */
case class NeedPayment(message: String) extends AuthenticationResult
case class Error(message: String) extends AuthenticationResult

/**
 * Tries the service's authentication types in their order; the first one that applies to the request decides.
 * None applying gives Unauthorized. The bundle holds the HttpRequest/HttpResponse objects of the authentication microflow.
 */
class Authenticator(integration: InternalIntegration, logger: ILogNode, setContextSession: Context => Unit,
                    allowedUserRoles: Seq[String], authenticationTypes: Seq[ModelRestAuthenticationType],
                    activeSession: () => Option[Session], definition: RestMicroflowDefinition) {

  type Result = (AuthenticationResult, Option[HttpMicroflowParameterBundle])

  private val unauthorized = Unauthorized("Unauthorized.")

  def authenticate(request: IMxRuntimeRequest): Result =
    authenticationTypes.iterator.map(authenticateWith(_, request)).collectFirst { case Some(r) => r }.getOrElse(unauthorized -> None)

  private def authenticateWith(authenticationType: ModelRestAuthenticationType, request: IMxRuntimeRequest): Option[Result] =
    authenticationType match {
      // The session of the request (CSRF-checked by the caller) counts only when its user holds an allowed role.
      case SESSION => activeSession().filter(hasAllowedRole).map(Authorized(_, SESSION) -> None)
      case BASIC => BasicAuthorization(request).map { case (userName, password) =>
        guarded(Authorized(integration.core.login(userName, password).asInstanceOf[Session], BASIC)) -> None
      }
      case CUSTOM => definition.authenticationMicroflow.flatMap(custom(_, request))
      case _ => None
    }

  private def hasAllowedRole(session: Session): Boolean =
    new ProjectSecurity(integration.projectStore.getSecurity).hasAccess(session.createContext(), allowedUserRoles)

  /**
   * Runs the authentication microflow; the user it returns gets a new session. Returning no user while setting a status
   * other than 200 on its HttpResponse refuses with that response; returning no user otherwise lets the next type try.
   */
  private def custom(microflow: String, request: IMxRuntimeRequest): Option[Result] = {
    val context = integration.core.createSystemContext()
    setContextSession(context)
    val bundle = HttpMicroflowParameterBundle(integration, context, microflow, request)
    val result = guarded {
      integration.executeMicroflow(context, microflow, bundle.parameters, withTransaction = true).get match {
        case Some(ObjectValue(user)) => userSession(context, user)
        case _ => bundle.httpResponse.filter(_.statusCode != 200).map(r => AuthenticationFailed(r.response)).orNull
      }
    }
    Option(result).map(_ -> Some(bundle))
  }

  private def userSession(context: Context, userObject: IDravivoObject): AuthenticationResult =
    Option(integration.core.getUser(context, userObject.getValue[String](context, "Name")))
      .filter(user => user.isActive && !user.isBlocked)
      .fold[AuthenticationResult](unauthorized)(user => Authorized(integration.core.initializeSession(user, null), CUSTOM))

  private def guarded(result: => AuthenticationResult): AuthenticationResult =
    Try(result).recover { case e =>
      Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).collectFirst {
        case l: LicenseRuntimeException => NeedPayment(l.getMessage)
        case a: AuthenticationRuntimeException =>
          logger.debug(a.getMessage)
          unauthorized
      }.getOrElse {
        logger.error("Authentication failed with an exception.", e)
        Error("An error occurred while authenticating.")
      }
    }.get
}
