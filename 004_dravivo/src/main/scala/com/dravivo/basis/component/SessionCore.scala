package com.dravivo.basis.component

import java.util
import java.util.{Collection, Locale, UUID}

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.AuthenticateAction
import com.dravivo.basis.session.{Session, SystemSession, User, UserSession}
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.core.CoreException
import com.dravivo.core.action.user.LoginAction
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, ILanguage, ISession, IUser}
import org.osgi.service.component.annotations.Reference

import scala.jdk.CollectionConverters._
import scala.util.Using

private[component] trait SessionCore {
  self: InternalCore =>

  /**
   * This stays null until setUserManager is called, and getLanguage dereferences it.
   */
  private var userManager: UserManager = _

  @Reference
  def setUserManager(userManager: UserManager): Unit = {
    this.userManager = userManager
  }

  override def authenticate(context: IContext, user: IUser, password: String): Boolean = {
    require(context != null, "Context should not be null")
    require(user != null, "User should not be null")
    require(password != null, "Password should not be null")

    // The cast means only the Context implementation of IContext is accepted; any other IContext
    // throws ClassCastException.
    doExecuteSync(new AuthenticateAction(context.asInstanceOf[Context], user, password), withEvents = true)
  }

  /**
    * Retrieves the language for a context
    *
    * @param context The context to use
    * @return The language of the context
    */
  override def getLanguage(context: IContext): ILanguage = {
    userManager.getLanguage(context)
  }

  /**
    * Returns the default language, based on the current model
    */
  override def getDefaultLanguage: ILanguage = {
    runtime.getI18NModule.getDefaultLanguage
  }

  /**
    * Returns a #{link Locale} to be used in Java methods such as Calendar.getInstance(locale).
    *
    * @param context The context to use
    * @return The Locale for the current context
    */
  override def getLocale(context: IContext): Locale = {
    runtime.getI18NModule.retrieveLocale(context)
  }

  /**
    * Returns a #{link Locale} to be used in Java methods such as Calendar.getInstance(locale).
    *
    * @param languageCode The language code to use
    * @return The Locale for the given language
    */
  override def getLocale(languageCode: String): Locale = {
    runtime.getI18NModule.retrieveLocale(languageCode)
  }

  override def createSystemContext(): Context = cm.sessionManager.createSystemContext()

  /**
    * Retrieves the active session with the given session id
    *
    * @param sessionId the id of the session
    * @return the active session with the given id
    */
  override def getSessionById(sessionId: UUID): ISession = {
    val sessionManager = cm.sessionManager
    // An absent session becomes null rather than an Option, for callers of the Java interface.
    sessionManager.getSessionById(sessionId).orNull
  }

  /**
    * Retrieves the active session for the specified user name
    *
    * @param userName The unique name of the user
    * @return The active session for the specified user name
    */
  override def getActiveSession(userName: String): UserSession = {
    cm.sessionManager.getSession(userName).orNull
  }

  /**
    * Returns a list of active sessions.
    *
    * @return List of active sessions.
    */
  override def getActiveSessions: Collection[UserSession] = cm.sessionManager.getSessions.asJava

  /**
    * Retrieves the number of concurrent users
    *
    * @param anonymous specifies if anonymous users are counted or not
    * @return if true, the number of anonymous users, else number of authenticated (named) users.
    */
  override def getConcurrentUserCount(anonymous: Boolean): Long = cm.sessionManager.getConcurrentUserCount(anonymous)

  /**
    * Retrieves the number of concurrent named (non-anonymous) users.
    *
    * @return number of concurrent named users
    */
  override def getMaximumNumberConcurrentUsers: Int = {
    // The Long count is narrowed with toInt, so values above Int.MaxValue wrap around.
    this.getConcurrentUserCount(anonymous = false).toInt
  }

  /**
    * Retrieves the number of active, non-anonymous users, excluding the administrator account.
    *
    * @return number of named users
    */
  override def getNamedUserCount: Long = {
    // Using.resource closes the system session after the query, even when the query throws. For an
    // admin name "admin" the request is COUNT(//System.User[IsAnonymous = false()][Name !=
    // 'admin'][Active = true()]).
    Using.resource(new SystemSession(cm))(systemSession => {
      val request = "COUNT(//%s[%s][%s][%s])".format(
        "System.User",
        "IsAnonymous" + " = false()",
        "Name" + " != '" + getConfiguration().getAdminUserName + "'",
        "Active" + " = true()"
      )
      retrieveXPathQueryAggregate(systemSession.createContext(), request)
    })
  }

  /**
    * Retrieves the number of active sessions.
    *
    * This is not the number of concurrent users as not all sessions signify a single user. Superusers can have multiple sessions open for example.
    *
    * @return number of concurrent sessions
    */
  override def getNumberConcurrentSessions: Long = {
    retrieveXPathQueryAggregate(createSystemContext(), "COUNT(//" + "System.Session" + ")")
  }

  /**
    * Retrieves a user
    *
    * @param context  The context to be used
    * @param userName the username of the user to retrieve
    * @return the user object
    */
  override def getUser(context: IContext, userName: String): User = {
    User.findUser(cm, context, userName).orNull
  }

  /**
    * Initializes a guest session
    */
  @throws[CoreException]
  override def initializeGuestSession(): Session = initializeGuestSession(null)

  @throws[CoreException]
  override def initializeSession(user: IUser, currentSessionId: String): Session = {
    // Only the User implementation of IUser is accepted here; any other IUser fails the cast.
    cm.sessionManager.initializeSession(user.asInstanceOf[User], currentSessionId)
  }

  /**
    * Initiates a login action.
    *
    * @param params A map of params.
    * @return the initialized session
    * @throws com.dravivo.core.CoreException
    */
  @throws[CoreException]
  override def login(params: util.Map[String, _]): ISession = {
    // The same params map is given both to the LoginAction and to doExecuteSync.
    doExecuteSync(new LoginAction(createSystemContext(), params), withEvents = true, params)
  }

  /**
    * Creates and initializes a session, based on the given username and password
    *
    * @param userName the username of the user
    * @param password the password of the user
    * @return the initialized session
    * @throws com.dravivo.core.CoreException
    */
  @throws[CoreException]
  override def login(userName: String, password: String): ISession = {
    // An empty string, not null, is passed as the current session id.
    login(userName, password, "")
  }

  /**
    * Creates and initializes a session, based on the given request parameters
    *
    * @param userName The username of the user
    * @param password The password of the user
    * @param request  The request parameters
    * @return the initialized session
    * @throws com.dravivo.core.CoreException
    */
  @throws[CoreException]
  override def login(userName: String, password: String, request: IMxRuntimeRequest): ISession =
    // The session id comes from the request cookie, and the request itself is passed along so the
    // login parameters include it.
    login(userName, password, request.getCookie(cm.configuration.getSessionIdCookieName, true), Some(request))

  /**
    * Creates and initializes a session, based on the given username and password
    *
    * @param userName         the username of the user
    * @param password         the password of the user
    * @param currentSessionId the current session id
    * @return the initialized session
    * @throws com.dravivo.core.CoreException
    */
  @throws[CoreException]
  override def login(userName: String, password: String, currentSessionId: String): ISession =
    login(userName, password, currentSessionId, None)

  /**
    * Logs out a session
    *
    * @param session The session to logout
    */
  override def logout(session: ISession): Unit = {
    require(session != null, "Session should not be null or empty")
    // System and other non-user sessions are rejected with IllegalArgumentException before the
    // cast below.
    require(session.isInstanceOf[UserSession], "Session to logout should be a user session")
    cm.sessionManager.destroy(session.asInstanceOf[UserSession])
  }

  override protected def getInternationalizedStringVarargs(context: IContext, key: String, args: Array[AnyRef]): String = {
    // With no arguments the non-varargs overload is called instead of passing an empty array.
    if (args.isEmpty)
      runtime.getI18NModule.getInternationalizedString(context, key)
    else
      runtime.getI18NModule.getInternationalizedString(context, key, args: _*)
  }

  override protected def getInternationalizedStringVarargs(languageCode: String, key: String, args: Array[AnyRef]): String = {
    if (args.isEmpty)
      runtime.getI18NModule.getInternationalizedString(languageCode, key)
    else
      runtime.getI18NModule.getInternationalizedString(languageCode, key, args: _*)
  }

  @throws[CoreException]
  def initializeGuestSession(preferredLanguage: ILanguage): Session = {
    val user = User.createGuestUser(cm, preferredLanguage)
    // A guest session starts without a current session id.
    initializeSession(user, null)
  }

  private def login(userName: String, password: String, currentSessionId: String, requestOption: Option[IMxRuntimeRequest]): ISession = {
    require(userName != null, "User name should not be null")
    // Only null is rejected, so an empty password still reaches the login action.
    require(password != null, "Password should not be null")

    // The "request" entry is added only when a request is present; otherwise the key is absent
    // rather than mapped to null.
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    params.put("sessionManager", cm.sessionManager)
    params.put("userName", userName)
    params.put("password", password)
    params.put("currentSessionId", currentSessionId)
    requestOption.foreach(params.put("request", _))
    login(params)
  }
}
