/*
 * Stores a new license key through the "set_license" action and, only while the runtime is
 * RUNNING, initializes the license again.
 */
package com.dravivo.basis.action.admin.licensing;

import com.dravivo.basis.action.admin.RuntimeAdminAction;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLicenseKeyAction extends RuntimeAdminAction {
	public SetLicenseKeyAction(MxRuntime runtime) {
		super("set_license", "Set license key", runtime);
	}

	@Override
	public JSONObject call(JSONObject params) throws AdminException, JSONException {
		// A missing parameter is refused before any license state changes.
		if (!params.has("license_key")) {
			throw new AdminException("Action requires 'license_key' param");
		}
		String licenseKey = params.getString("license_key");
		// The key is stored in every runtime state; only the RUNNING check below decides whether
		// it is also initialized now.
		runtime.getMainComponent().licenseUtil().setLicenseKey(licenseKey);
		// re-initializes the license when the runtime is already running
		if (runtime.getStatus() == IMxRuntime.RuntimeState.RUNNING) {
			runtime.getMainComponent().licenseUtil().initializeLicense();
		}
		return new JSONObject();
	}
}
