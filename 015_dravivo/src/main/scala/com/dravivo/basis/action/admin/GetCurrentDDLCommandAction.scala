/*
 * Reports the current DDL command's index and text. getCommand is by-name, so it is evaluated
 * again on each execute call.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand

import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

class GetCurrentDDLCommandAction(getCommand: => CurrentSQLCommand) extends AdminAction("get_current_ddl_command") {

  override def execute(params: JSONObject): JSONObject = {
    val command = getCommand
    Object("index" -> command.index, "command" -> command.command)
  }
}
