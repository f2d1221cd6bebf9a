/*
 * Logs a client out by closing the session found on the request, deleting any authentication token
 * named in the JSON parameters, overwriting the session cookie with an empty value, and answering
 * with status 200.
 */
package com.dravivo.webui.actions.client

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.requesthandling.helpers.SessionHandling

class LogoutAction(val webUI: WebUI) extends ClientAction2 with SessionHandling {
    /**
     * Read once when the action is built, so every logout clears the cookie under the name
     * configured at that time.
     */
    private val sessionIdCookieName: String = webUI.getRuntime.getConfiguration.getSessionIdCookieName

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    // Close dravivo session
    getSessionFromRequestSafe(request).foreach {
      session => core.logout(session)
    }

    // Clean up authentication token
    Option(getParams(jsonRequest).optString("authtoken", null)).foreach {
      token => tokenHandler.deleteToken(token)
    }

    // Clean up session id from client
    response.addCookie(sessionIdCookieName, "", "/", "", 0, true)
    response.setStatus(200)
  }
}
