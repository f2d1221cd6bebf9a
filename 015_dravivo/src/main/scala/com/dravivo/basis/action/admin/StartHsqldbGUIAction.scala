/*
 * Admin action "start_hsqldb_gui" that asks the runtime to start the HSQLDB GUI and returns an
 * empty JSON object.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.JSONObject

class StartHsqldbGUIAction(val runtime: MxRuntime)
  extends AdminAction("start_hsqldb_gui")
{
  override def execute(params: JSONObject): JSONObject = {
    try {
      runtime.startHsqldbGUI()
      JSON.Object.empty
    } catch {
      // The runtime failure is rethrown carrying only its localized message.
      case e: DravivoRuntimeException => throw new AdminException(e.getLocalizedMessage)
    }
  }
}
