/*
 * Serves as the OSGi component behind RequestHandlerDelegate, with session, cookie and date
 * helpers for request handling. The container injects the log manager and configuration through
 * the @Reference setters, so logger() and getSessionIdCookieName() depend on those setters having
 * run. Session lookups go through a lazily built SessionHandlingImpl, which takes either the
 * CSRF-checked or the unchecked path. The date helpers work in UTC and use the RFC 1123 text form.
 */
package com.dravivo.webui.internal

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset, ZonedDateTime}
import java.util.{Calendar, Date, TimeZone}

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.session.Session
import com.dravivo.externalinterface.connector.internal.RequestHandlerDelegate
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, ISession}
import com.dravivo.webui.requesthandling.helpers.{ExceptionHandling, SessionHandling}
import org.osgi.service.component.annotations.{Component, Reference}

@Component
class RequestHandlerDelegateImpl() extends RequestHandlerDelegate {

  /**
   * Stays null until setLogManager is called by the container.
   */
  private var _logger: ILogNode = _

  /**
   * Lazy, so WebUIImpl.getInstance is read on the first session call and not when the component is
   * constructed.
   */
  private lazy val sessionHandling: RequestHandlerDelegateImpl.SessionHandlingImpl = new RequestHandlerDelegateImpl.SessionHandlingImpl(WebUIImpl.getInstance)
  private var configuration: Configuration = _

  @Reference
  def setLogManager(logManager: ILogManager): Unit = this._logger = logManager.getLogNode("Connector");
  @Reference
  def setConfiguration(configuration: Configuration): Unit = this.configuration = configuration;

  override def logger(): ILogNode = _logger

  override def getSessionFromRequest(request: IMxRuntimeRequest): ISession = getSessionFromRequest(request, performCSRFCheck = false)

  /**
   * A lookup that finds no session gives None, which is returned to callers as null.
   */
  override def getSessionFromRequest(request: IMxRuntimeRequest, performCSRFCheck: Boolean): ISession = if (performCSRFCheck) {
    sessionHandling.getSessionFromRequestSafe(request).orNull
  } else sessionHandling.getSessionFromRequestUnsafe(request).orNull

  override def getSessionIdCookieName(): String = {
    configuration.getSessionIdCookieName
  }

  override def isSessionKilledByNewLogin(request: IMxRuntimeRequest): Boolean = {
    sessionHandling.sessionKilledByNewLogin(request)
  }

  override def buildUserInfo(context: IContext): String = ExceptionHandling.buildUserInfo(Some(context))

  /**
   * Adds addYears to the current UTC time, so 1 gives one year from now and a negative value moves
   * back.
   */
  override def getExpiresTimeStamp(addYears: Integer): Long = {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.add(Calendar.YEAR, addYears)
    calendar.getTimeInMillis
  }

  /**
   * A zero offset prints as "GMT", for example "Tue, 3 Jun 2008 11:05:30 GMT".
   */
  override def formatDate(date: Date): String = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(date.toInstant, ZoneOffset.UTC))

  override def parseDate(date: String): Date = {
    // The RFC 1123 formatter accepts "GMT" but not "UTC", so the zone text is swapped before
    // parsing. Other malformed input throws DateTimeParseException.
    Date.from(Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(date.replace("UTC", "GMT"))))
  }

}

object RequestHandlerDelegateImpl {
  // Makes the session lookups of SessionHandling public for the delegate
  protected class SessionHandlingImpl(protected val webUI: WebUI) extends SessionHandling {
    override def getSessionFromRequestSafe(request: IMxRuntimeRequest): Option[Session] =
      super.getSessionFromRequestSafe(request)

    /**
     * The default of false means the delegate's unchecked lookup never forces revalidation.
     */
    override def getSessionFromRequestUnsafe(request: IMxRuntimeRequest, forceRevalidate: Boolean = false): Option[Session] =
      super.getSessionFromRequestUnsafe(request, forceRevalidate)

    override def sessionKilledByNewLogin(request: IMxRuntimeRequest): Boolean =
      super.sessionKilledByNewLogin(request)
  }
}
