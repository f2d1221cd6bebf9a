/*
 * Performs a client login from a parameter map. The entries are read once at construction, with
 * missing keys becoming null, or None for the session id and request. executeAction passes a
 * LoginManagerImpl with the client validator to doExecuteAction. That method logs in, starts a
 * session for the returned user and returns it, or throws.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.session.{LoginManager, LoginManagerImpl, SessionManager}
import com.dravivo.core.actionmanagement.internal.LoginActionHandler
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{AuthenticationRuntimeException, ISession}

/**
  * Handles login with the client login action.
  * <p/>
  * This class isn't supposed to be called by the API user.
  */
private[basis] class LoginActionHandlerImpl(component: LocalComponent, params: Map[String, _ <: AnyRef]) extends LoginActionHandler {
  /**
   * Each cast is unchecked, so a wrong type under a key throws ClassCastException while the
   * handler is built.
   */
  private val sessionManager = params.get("sessionManager").map(_.asInstanceOf[SessionManager]).orNull
  private val userName = params.get("userName").map(_.asInstanceOf[String]).orNull
  private val password = params.get("password").map(_.asInstanceOf[String]).orNull
  private val currentSessionId = params.get("currentSessionId").map(_.asInstanceOf[String])
  private val currentRequest = params.get("request").map(_.asInstanceOf[IMxRuntimeRequest])

  @throws(classOf[Exception])
  override def executeAction(): ISession = {
    doExecuteAction(new LoginManagerImpl(component.core, component, ClientLoginUserValidator))
  }

  /**
   * Takes the LoginManager as a parameter so code in the package can supply a different one.
   */
  private[user] def doExecuteAction(loginManager: LoginManager): ISession = {
    val result = loginManager.login(userName, password, currentRequest)
    result match {
      case Some(user) =>
        val sessionInitResult = loginManager.initializeSession(sessionManager, user, currentSessionId)
        // The left side is an exception thrown as it is, and the right side is the session
        // returned.
        sessionInitResult.fold(
          e => throw e,
          session => session
        )
      case None =>
        // A login result of None ends here, before any session work starts.
        throw new AuthenticationRuntimeException("login failed")
    }
  }

  def getUserName(): String = userName
}
