/*
 * Answers "execute_ddl_commands" by having the runtime execute its DDL commands, then returns an
 * empty JSON object.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.component.MxRuntime

import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class ExecuteDDLCommandsAction(runtime: MxRuntime) extends AdminAction("execute_ddl_commands") {

  override def execute(params: JSONObject): JSONObject = {
    runtime.executeDDLCommands
    Object.empty
  }
}
