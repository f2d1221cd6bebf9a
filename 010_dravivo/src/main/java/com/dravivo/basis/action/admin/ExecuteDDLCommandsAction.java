/*
 * An admin action that tells the runtime to execute its DDL commands and returns an empty JSON
 * object. It ignores params and checks no runtime state itself.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteDDLCommandsAction extends RuntimeAdminAction {

  public ExecuteDDLCommandsAction(MxRuntime runtime) {
    super("execute_ddl_commands", runtime);
  }

  @Override
  public JSONObject call(JSONObject params) throws AdminException, JSONException {
    runtime.executeDDLCommands();
    return new JSONObject();
  }
}
