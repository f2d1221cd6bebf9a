/*
 * Admin action "reload_model" that reloads the runtime's model and replies with an empty JSON
 * object.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class ReloadModelAction(runtime: MxRuntime) extends AdminAction("reload_model") {

  override def execute(params: JSONObject): JSONObject = {
    runtime.reloadModel()
    JSON.Object.empty
  }
}
