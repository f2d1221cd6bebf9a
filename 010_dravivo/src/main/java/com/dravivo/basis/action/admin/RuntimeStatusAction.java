/*
 * Answers the "runtime_status" admin action with a one-field JSON object holding the string form
 * of the runtime's current state, ignoring the parameters.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeStatusAction extends RuntimeAdminAction {
	public RuntimeStatusAction(MxRuntime runtime) {
		super("runtime_status", "Runtime Status", runtime);
	}

	@Override
	public JSONObject call(JSONObject params) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("status", runtime.getStatus().toString());
		return o;
	}
}
