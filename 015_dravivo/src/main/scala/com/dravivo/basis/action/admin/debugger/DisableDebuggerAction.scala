/*
 * Admin action "disable_debugger" that disables the debugger and returns an empty JSON object.
 */
package com.dravivo.basis.action.admin.debugger

import com.dravivo.basis.action.admin.JSON
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.modules.debugger.Debugger
import org.json.JSONObject

/**
 * The debugger is a by-name parameter, so it is evaluated when execute uses it, not when the
 * action is constructed.
 */
class DisableDebuggerAction(debugger: => Debugger) extends AdminAction("disable_debugger", "Disables debugging of microflows." )
{
  override def execute(params: JSONObject): JSONObject = {
      try {
          debugger.disable()
      } catch {
        case e: Exception => throw new AdminException("Error while disabling debugger.", e)
      }
    JSON.Object.empty
  }

}
