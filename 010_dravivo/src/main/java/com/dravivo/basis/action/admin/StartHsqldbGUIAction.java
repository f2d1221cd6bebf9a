/*
 * Handles the "start_hsqldb_gui" admin action by asking the runtime to start the HSQLDB GUI,
 * returning an empty JSON object on success.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONException;
import org.json.JSONObject;

public class StartHsqldbGUIAction extends RuntimeAdminAction {
	public StartHsqldbGUIAction(MxRuntime runtime) {
		super("start_hsqldb_gui", runtime);
	}

	@Override
	public JSONObject call(JSONObject params) throws AdminException, JSONException {
		try {
			runtime.startHsqldbGUI();
		} catch (DravivoRuntimeException e) {
			throw new AdminException(e.getLocalizedMessage());
		}
		return new JSONObject();
	}
}
