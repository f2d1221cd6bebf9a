/*
 * Answers "get_ddl_commands" with the command count. The commands are added as "ddl_commands" only
 * when "verbose" is true and the list is non-empty; a missing flag reads as false.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.component.MxRuntime

import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class GetDDLCommandsAction(runtime: MxRuntime) extends AdminAction("get_ddl_commands") {

  override def execute(params: JSONObject): JSONObject = {
    val verbose = params.optBoolean("verbose");
    val commands = runtime.getDDLCommandList();
    val result = Object("count" -> commands.size)
    if (verbose && commands.nonEmpty) {
      return result.put("ddl_commands", JSON.Array(commands))
    }
    result
  }
}
