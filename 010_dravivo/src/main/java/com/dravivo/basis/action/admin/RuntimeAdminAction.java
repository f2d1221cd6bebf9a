/*
 * The base class for admin actions bound to a runtime. execute simply forwards to call, which each
 * subclass implements to turn JSON params into a JSON result or an AdminException.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RuntimeAdminAction extends AdminAction {

	/**
	 * This gives subclasses direct access to the runtime for state checks and operations.
	 */
	protected final MxRuntime runtime;
	
	public RuntimeAdminAction(String name, MxRuntime runtime) {
		super(name);
		this.runtime = runtime;
	}

	public RuntimeAdminAction(String name, String description, MxRuntime runtime) {
		super(name, description);
		this.runtime = runtime;
	}

	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		// This adds nothing around call; the params and any exception pass through unchanged.
		return call(params);
	}

	public abstract JSONObject call(JSONObject params) throws AdminException, JSONException;
}
