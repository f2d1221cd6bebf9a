/*
 * Admin action "get_debugger_status" that reports whether the debugger is enabled, whether a
 * client is connected and how many microflows are paused.
 */
package com.dravivo.basis.action.admin.debugger

import com.dravivo.basis.action.admin.JSON
import com.dravivo.m2ee.api.AdminAction
import com.dravivo.modules.debugger.{Debugger, FlowType}
import org.json.JSONObject

class GetDebuggerStatusAction(debugger: => Debugger) extends AdminAction("get_debugger_status", "Get debugger status.")
{

  override def execute(params: JSONObject): JSONObject = {
    // If there is no microflow flow debugger, the paused count is reported as 0.
    val pausedMicroflows = debugger.getFlowDebugger(FlowType.Microflow).map(_.getNumberOfPausedFlows).getOrElse(0)
    JSON.Object(
      "enabled" -> debugger.isEnabled,
      "client_connected" -> debugger.isClientConnected,
      "number_of_paused_microflows" -> pausedMicroflows
    )
  }

}
