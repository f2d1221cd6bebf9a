/*
 * Admin action "runtime_status" that returns the runtime's current state, in string form, as the
 * "status" field of a JSON object.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class RuntimeStatusAction(runtime: MxRuntime)
  extends AdminAction("runtime_status", "Runtime Status")
{
  override def execute(params: JSONObject): JSONObject = {
    JSON.Object(
      "status" -> runtime.getStatus.toString
    )
  }
}
