/*
 * Admin action registered as "about" that ignores its parameters and returns the runtime's about
 * data wrapped by JSON.Object.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class AboutAction(runtime: MxRuntime) extends AdminAction("about", "About Dravivo Runtime") {
  override def execute(params: JSONObject): JSONObject =
    JSON.Object(runtime.about)
}
