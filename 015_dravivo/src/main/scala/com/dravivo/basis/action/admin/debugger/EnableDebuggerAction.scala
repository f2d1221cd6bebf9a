/*
 * Admin action "enable_debugger" that enables the debugger with the "password" parameter and
 * returns an empty JSON object.
 */
package com.dravivo.basis.action.admin.debugger

import com.dravivo.basis.action.admin.JSON
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.modules.debugger.Debugger
import org.json.JSONObject
import org.apache.commons.lang3.StringUtils.isEmpty

class EnableDebuggerAction(debugger: => Debugger)
  extends AdminAction("enable_debugger", "Enables debugging of microflows." )
{
  override def execute(params: JSONObject): JSONObject = {
    try {
      val password = params.getString("password")
      if (isEmpty(password)) {
        throw new AdminException("Password should not be empty.")
      }
      debugger.enable(password)
    } catch {
      // This also catches the empty-password AdminException and JSONObject's error for a missing
      // key, so each failure surfaces under this one message.
      case e: Exception => throw new AdminException("Error while enabling debugger.", e)
    }
    JSON.Object.empty
  }

}
