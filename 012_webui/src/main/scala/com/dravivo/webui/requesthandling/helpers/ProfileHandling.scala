/*
 * Wraps an action in profiling: entry and client data are logged before it runs, and exit is
 * logged afterwards.
 */
package com.dravivo.webui.requesthandling.helpers

import com.dravivo.basis.session.Session
import com.dravivo.basis.util.ProfileUtil
import com.dravivo.m2ee.api.IMxRuntimeRequest
import org.json.JSONObject

trait ProfileHandling {
  protected def profileRequest[R](jsonRequest: JSONObject,
                                  request: IMxRuntimeRequest,
                                  session: Session)(action: => R): R = {
    val profileFuture =
      ProfileUtil.logEnterRuntime(request, jsonRequest, session)
    ProfileUtil.logClientData(session, jsonRequest)
    // The finally block logs the exit with the future from logEnterRuntime, even when the action
    // throws.
    try {
      action
    } finally {
      ProfileUtil.logExitRuntime(session, profileFuture)
    }
  }
}
