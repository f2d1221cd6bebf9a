/*
 * Admin action "update_styling" that asks the runtime to update its styling and returns an empty
 * JSON object.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class UpdateStylingAction(runtime: MxRuntime) extends AdminAction("update_styling") {

  override def execute(params: JSONObject): JSONObject = {
    runtime.updateStyling()
    JSON.Object.empty
  }

}
