/*
 * Runs a request action inside a ClientContext filled from the request. The short inContext
 * overload reads the device type and profile from cookies and delegates to the full one. The full
 * overload attaches the runtime request and response, stores the device type and profile in the
 * context data, may set the session time zone, and runs the action under action monitoring. The
 * cookie writers set the cookies that the short overload later reads back.
 */
package com.dravivo.webui.requesthandling.helpers

import java.util.concurrent.TimeUnit

import com.dravivo.basis.actionmanagement.ActionMonitoring
import com.dravivo.basis.session.Session
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse, MxRuntimeRequest, MxRuntimeResponse}
import com.dravivo.shared.util.MiscUtils.AnyValueOps
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.navigation.ModelDeviceType
import com.dravivo.webui.requesthandling.ClientContext

trait ContextHandling {

  protected val webUI: WebUI

  /**
   * Read once when the trait initializes, so webUI must already be set by then.
   */
  private val runtime = webUI.getRuntime

  protected def inContext(session: Session, request: IMxRuntimeRequest, response: IMxRuntimeResponse, skipAutoCommitCheckOnTransactionEnd: Boolean)(action: ClientContext => Unit): Unit = {
    val deviceTypeKey = request.getCookie(WebUI.SessionDeviceTypeKey, true)
    // A missing or unknown device-type cookie leaves find with None, and .get then throws
    // NoSuchElementException.
    val deviceType = ModelDeviceType.values.find(_.stringValue == deviceTypeKey).get
    val profileName = request.getCookie(WebUI.SessionProfileKey, true)
    inContext(session, request, response, deviceType, profileName, skipAutoCommitCheckOnTransactionEnd)(action)
  }

  protected def inContext(session: Session, request: IMxRuntimeRequest, response: IMxRuntimeResponse, deviceType: ModelDeviceType, profileName: String, skipAutoCommitCheckOnTransactionEnd: Boolean)(action: ClientContext => Unit): Unit = {
    // The auto-commit check is skipped only when the session is long-lived and the caller asks for
    // it.
    val context = new ClientContext(session, session.isSystemSession, session.isLongLived && skipAutoCommitCheckOnTransactionEnd)

    request.asOptionOf[MxRuntimeRequest].foreach(runtimeRequest => context.runtimeRequest = runtimeRequest)
    response.asOptionOf[MxRuntimeResponse].foreach(runtimeResponse => context.runtimeResponse = runtimeResponse)

    context.getData.put(WebUI.SessionDeviceTypeKey, deviceType)
    context.getData.put(WebUI.SessionProfileKey, profileName)

    // A non-numeric offset cookie makes toInt throw NumberFormatException; a missing cookie is
    // simply ignored.
    Option(request.getCookie(WebUI.SessionTimeZoneOffset, true)).map(_.toInt).foreach { timeZoneOffset =>
      if (session.getTimeZone == null) { // don't override the time zone if this session has one set already
        session.setTimeZone(timeZoneOffset)
      }
    }

    // The request token header serves as the monitoring profile id; without it, a fresh random
    // UUID is used.
    val profileId = Option(request.getHeader("X-Mx-ReqToken")).getOrElse(RandomUuid.weakUuid().toString)
    ActionMonitoring.monitor(runtime.getMainComponent.actionManager(), runtime.getLogManager(),
      context, getClass.getSimpleName, IContext.ExecutionType.CLIENT, profileId)(
      action(context)
    )
  }

  protected def writeContextCookies(deviceType: ModelDeviceType, profileName: String, response: IMxRuntimeResponse): Unit = {
    // 365 days is 31,536,000 seconds, which fits easily in an Int.
    val expireInYear = TimeUnit.DAYS.toSeconds(365).toInt

    response.addCookie(WebUI.SessionDeviceTypeKey, deviceType.stringValue, "/", "", expireInYear, true, true)
    response.addCookie(WebUI.SessionProfileKey, profileName, "/", "", expireInYear, true, true)
  }

  protected def writeTimeZoneOffsetCookie(timeZoneOffset: Integer, response: IMxRuntimeResponse): Unit = {
    response.addCookie(WebUI.SessionTimeZoneOffset, timeZoneOffset.toString, true, true)
  }

}
