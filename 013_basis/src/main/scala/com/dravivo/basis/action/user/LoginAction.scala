/*
 * Logs a user in by name and password and, on success, has the session manager set up a session
 * for that user. Inputs come from an untyped map keyed by the constants in the companion object,
 * and a missing entry becomes null. The user is looked up in a system session's context and turned
 * away if unknown, a web service user, anonymous, inactive, blocked or without roles. Only then is
 * the password checked. A wrong password raises and saves the user's failed-login count, and the
 * third failure blocks the user.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.session.SessionFactory
import com.dravivo.basis.session.SessionManager
import com.dravivo.basis.session.User
import com.dravivo.core.CoreException
import com.dravivo.core.actionmanagement.internal.LoginActionHandler
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.ISession
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject
import com.dravivo.util.using.Using

object LoginAction {
  // parameters
  val SESSION_MANAGER_PARAM: String = "sessionManager"
  val USER_NAME_PARAM: String = "userName"
  val PASSWORD_PARAM: String = "password"
  val CURRENT_SESSION_ID_PARAM: String = "currentSessionId"
  val CURRENT_REQUEST: String = "request"
}

private[basis] class LoginAction(component: LocalComponent, _context: IContext, params: Map[String, _ <: AnyRef])
  extends UserAction[ISession](_context) with LoginActionHandler {

  import LoginAction._

  private val sessionManager = params.getOrElse(SESSION_MANAGER_PARAM, null).asInstanceOf[SessionManager]
  private val userName = params.getOrElse(USER_NAME_PARAM, null).asInstanceOf[String]
  private val password = params.getOrElse(PASSWORD_PARAM, null).asInstanceOf[String]
  private val currentSessionId = params.getOrElse(CURRENT_SESSION_ID_PARAM, null).asInstanceOf[String]

  // The metadata names the user but leaves out the password.
  setMetaInfo(new JSONObject(()).put("type", "LoginAction").put("user", userName))

  @throws[Exception]
  def executeAction(): ISession = {
    val core = component.core
    Using.using(SessionFactory.createSystemSession(component)) { systemSession =>
      val systemContext = systemSession.createContext
      // A null result from getUser stays null through the cast, so Option maps an unknown name to
      // None.
      Option(core.getUser(systemContext, userName).asInstanceOf[User]) match {
        case None =>
          // unknown user name
          throw new AuthenticationRuntimeException(s"Login FAILED: unknown user '$userName'.")
        case Some(user) =>
          // The checks run in this order and the first match decides the message, so a blocked
          // user with no roles gets the "blocked" message.
          if (user.isWebserviceUser) {
            throw new AuthenticationRuntimeException(s"Login FAILED: client login attempt for web service user '$userName'.")
          } else if (user.isAnonymous) {
            throw new AuthenticationRuntimeException(s"Login FAILED: client login attempt for guest user '$userName'.")
          } else if (!user.isActive) {
            throw new AuthenticationRuntimeException(s"Login FAILED: user '$userName' is not active.")
          } else if (user.isBlocked) {
            throw new AuthenticationRuntimeException(s"Login FAILED: user '$userName' is blocked.")
          } else if (user.getUserRoleNames.isEmpty) {
            throw new AuthenticationRuntimeException(s"Login FAILED: user '$userName' does not have any user roles.")
          } else {
            // The password is only checked for users who passed every status check, so failed
            // attempts are counted only for active, unblocked users with roles.
            if (core.authenticate(systemContext, user, password)) {
              // Password ok
              sessionManager.initializeSession(user, currentSessionId)
            } else {
              // The failed-login state is updated and saved before the exception leaves this
              // method.
              throw new AuthenticationRuntimeException(handleFailedAuthentication(user))
            }
          }
      }
    }
  }

  def getUserName(): String = userName

  /**
   * Records a failed login attempt for the user and returns the failure message.
   */
  @throws[CoreException]
  private def handleFailedAuthentication(user: User): String = {
    // For example, a count of 2 becomes 3, which blocks the user; a count of 0 becomes 1 and gives
    // "(1 failed login)".
    val failedLogins = user.failedLogins + 1
    user.setFailedLogins(failedLogins)
    // block user after 3 failed attempts
    if (failedLogins >= 3) user.setBlocked(true)
    // persist the updated login state
    user.commit()
    // The user was not blocked when the password check began, so this is true only when the lines
    // above just blocked them.
    if (user.isBlocked)
      // The interval is divided by 60000 to give whole minutes, so 300000 becomes 5.
      s"Login FAILED: invalid password for user '${user.getName}', user failed to login for the third time and therefore is blocked now" +
        s" for approximately ${component.configuration.getClusterManagerActionInterval/60000L} minutes."
    else
      s"Login FAILED: invalid password for user '${user.getName}' ($failedLogins failed ${if(failedLogins==1) "login)" else "logins)"}."

  }

}
