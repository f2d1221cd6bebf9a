/*
 * An admin action that reports how many DDL commands the runtime has pending. It also lists them
 * when "verbose" is true and the list is not empty.
 */
package com.dravivo.basis.action.admin;

import com.google.common.collect.Lists;
import com.dravivo.basis.component.MxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GetDDLCommandsAction extends RuntimeAdminAction {

	public GetDDLCommandsAction(MxRuntime runtime) {
		super("get_ddl_commands", runtime);
	}
	
	@Override
	public JSONObject call(JSONObject params) throws JSONException {
		// optBoolean returns false when "verbose" is absent or not a boolean.
		boolean verbose = params.optBoolean("verbose");

		JSONObject result = new JSONObject();
		List<String> commands = runtime.getDDLCommandList();
		
		result.put("count", commands.size());
		if(commands.size() > 0 && verbose)
			result.put("ddl_commands", Lists.newArrayList(commands));
		return result;
	}
}
