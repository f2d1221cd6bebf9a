/*
 * Gives connector request handlers a session lookup from the session cookie with an optional CSRF
 * check, user descriptions for log lines, and HTTP-style date formatting and parsing in UTC. The
 * log manager arrives through the component reference setter, so logger fails until injection has
 * happened. The shared SimpleDateFormat is not thread-safe, so formatDate and parseDate
 * synchronize on this instance.
 */
package com.dravivo.external.connector

import java.text.{ParseException, SimpleDateFormat}
import java.util.{Calendar, Date, Locale, TimeZone, UUID}

import com.google.common.base.Joiner
import com.dravivo.basis.impl.MxRuntimeImpl
import com.dravivo.core.CoreException
import com.dravivo.externalinterface.connector.internal.RequestHandlerDelegate
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, ISession}
import com.dravivo.util.timezone.TimeZoneUtil
import aQute.bnd.annotation.component.{Component, Reference}

@Component
class RequestHandlerDelegateImpl extends RequestHandlerDelegate {

  /**
   * Null until setLogManager runs.
   */
  var logManager: ILogManager = _

  @Reference
  def setLogManager(logManager: ILogManager): Unit = {
    this.logManager = logManager
  }

  protected val sdf: SimpleDateFormat = {
    val format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
    format.setTimeZone(TimeZoneUtil.getUTCTimeZone)
    format
  }

  def logger: ILogNode = logManager.getLogNode("Connector")

  @throws(classOf[CoreException])
  def getSessionFromRequest(request: IMxRuntimeRequest): ISession = {
    getSessionFromRequest(request, performCSRFCheck = false)
  }

  @throws(classOf[CoreException])
  def getSessionFromRequest(request: IMxRuntimeRequest, performCSRFCheck: Boolean): ISession = {
    val sessionId = request.getCookie(getSessionIdCookieName)
    if (sessionId == null)
      return null

    val session = MxRuntimeImpl.getInstance.getMainComponent.sessionManager.getSessionById(UUID.fromString(sessionId))

    if (session == null || !session.isInteractive) {
      return null
    }

    if (performCSRFCheck) {
      // The header takes precedence, and the request parameter is read only when the header is
      // absent.
      var csrfToken = request.getHeader("X-Csrf-Token")
      if (csrfToken == null) {
        csrfToken = request.getParameter("csrfToken")
      }
      if (csrfToken == null || !csrfToken.equals(session.getCsrfToken)) {
        return null
      }
    }

    session
  }

  def getSessionIdCookieName: String = MxRuntimeImpl.getInstance.getConfiguration.getSessionIdCookieName

  /**
   * A request with no session cookie counts as not killed.
   */
  def isSessionKilledByNewLogin(request: IMxRuntimeRequest): Boolean = {
    val xasSessionId = request.getCookie(getSessionIdCookieName)
    if (xasSessionId != null) {
      return MxRuntimeImpl.getInstance.getMainComponent.sessionManager.isSessionKilledByNewLogin(UUID.fromString(xasSessionId))
    }
    false
  }

  /**
   * Returns an empty string for a null context or a system session.
   */
  def buildUserInfo(context: IContext): String = {
    if (context == null) {
      return ""
    }
    val session = context.getSession
    if (!session.isSystemSession) {
      return "[User '" + session.getUserName + "' with session id '" + session.getId + "' and roles '" + Joiner.on(", ").join(session.getUserRolesNames) + "']"
    }
    ""
  }

  /**
   * Adds whole years to the current UTC time and returns epoch milliseconds, so 1 gives the
   * instant one year from now. A null argument fails on unboxing.
   */
  def getExpiresTimeStamp(addYears: Integer): Long = {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.add(Calendar.YEAR, addYears)
    calendar.getTimeInMillis
  }

  def formatDate(date: Date): String = synchronized {
    sdf.format(date)
  }

  @throws(classOf[ParseException])
  def parseDate(date: String): Date = synchronized {
    sdf.parse(date)
  }
}
