/*
 * Authenticates a user by name and password and reports the result as either a failure message or
 * the user. doLogin looks the user up under a system session, runs the validator, and then checks
 * the password. On a wrong password it records the failure with user.loginFailed and builds a
 * message that reflects the failure count. login wraps doLogin, traces where the request came
 * from, and logs each failure as a warning with a shared prefix. initializeSession and
 * validateUser adapt session creation and validation into Either and Boolean results, logging any
 * rejection.
 */
package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.session.LoginManagerImpl.LoginBlockThreshold
import com.dravivo.basis.session.LoginManagerImpl.LoginFailureMessagePrefix
import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.util.using.Using
import com.dravivo.core.internal.ICore

object LoginManagerImpl {
  /**
   * Failure count passed to user.loginFailed as the blocking threshold.
   */
  private[session] val LoginBlockThreshold: Int = 3
  /**
   * Shared by login and validateUser, so every rejection warning starts the same way.
   */
  private[session] val LoginFailureMessagePrefix = "Login FAILED:"
}

class LoginManagerImpl(core: ICore, component: LocalComponent, userValidator: UserValidator) extends LoginManager {

  private def logger = core.getLogger("Core")

  private[session] def doLogin(userName: String, password: String): Either[String, User] = {
    // The user lookup and authentication run under a system session created just for this call.
    Using.using(new SystemSession(component)) { systemSession =>
      val systemContext = systemSession.createContext();
      // Option turns a null from getUser into None, and the cast assumes the object found is a
      // User.
      Option(core.getUser(systemContext, userName)).map(_.asInstanceOf[User]) match {
        case None =>
          Left(s"unknown user '$userName'.")
        case Some(user) =>
          // A validator failure ends the attempt before the password is checked, so no failed
          // login is counted for it.
          userValidator.validate(user).fold(
            message => Left(message),
            _ => {
              if (core.authenticate(systemContext, user, password)) {
                Right(user)
              } else {
                // The block flag is true only when the project's security level is
                // CHECKEVERYTHING.
                val block =
                  component.projectStore.getSecurity.securityLevel == ModelSecurityLevel.CHECKEVERYTHING
                user.loginFailed(LoginBlockThreshold, block)
                // The message is built after loginFailed, so it reads whatever count and blocked
                // state that call left.
                Left(loginFailedMessage(user))
              }
            })
      }
    }
  }

  def login(userName: String, password: String, requestOption: Option[IMxRuntimeRequest]): Option[User] =
    {
      if (logger.isTraceEnabled) {
        val sourceInfo = requestOption.map(request => s" from [${getSource(request)}]").getOrElse("")
        logger.trace(s"New login request$sourceInfo")
      }
      doLogin(userName, password) match {
        case Left(failureMessage) =>
          logger.warn(s"$LoginFailureMessagePrefix $failureMessage")
          None
        case Right(user) =>
          if (logger.isTraceEnabled) {
            logger.trace(s"Login OK: user '${user.getName}'.")
          }
          Some(user)
      }
    }

  /**
   * X-Forwarded-For is listed only when the header is present, but a missing User-Agent is still
   * listed and interpolates as "null".
   */
  private def getSource(request: IMxRuntimeRequest): String = {
    val headers: List[(String, String)] =
      List("Source-IP" -> request.getRemoteAddr) ++
        Option(request.getHeader("X-Forwarded-For")).map("X-Forwarded-For" -> _) ++
        List("User-Agent" -> request.getHeader("User-Agent"))

    headers.map { case (k, v) => s"$k: $v" } mkString ", "
  }

  private def loginFailedMessage(user: User): String = {
    val detail =
      if (user.isBlocked) {
        val waitingPeriod = component.runtimeConfiguration.blockUserDuration.toMinutes
        s", user failed to login for ${user.failedLogins} times and is therefore blocked for at least $waitingPeriod minutes."
      } else {
        // One failure gives " (1 failed login)." and two failures give " (2 failed logins).".
        val plural = if (user.failedLogins > 1) "s" else ""
        s" (${user.failedLogins} failed login$plural)."
      }
    s"invalid password for user '${user.getName}'$detail"
  }

  override def initializeSession(sessionManager: SessionManager, user: User, currentSessionIdOption: Option[String]): Either[LicenseRuntimeException, UserSession] = {
    try {
      // orNull hands null to the session manager when there is no current session id.
      Right(sessionManager.initializeSession(user, currentSessionIdOption.orNull))
    } catch {
      // Only a LicenseRuntimeException becomes Left, and any other exception propagates to the
      // caller.
      case ex: LicenseRuntimeException =>
        logger.warn(ex.getMessage())
        Left(ex)
    }
  }
  /**
   * Uses the same validator as doLogin but skips the password check, returning false after logging
   * the reason.
   */
  override def validateUser(user: User): Boolean = {
    userValidator.validate(user).fold(
      failureMessage => {
        logger.warn(s"$LoginFailureMessagePrefix $failureMessage")
        false
      },
      _ => true)
  }
}
