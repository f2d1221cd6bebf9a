/*
 * Handles the set_license admin call and returns an empty JSON object on success. It rejects the
 * call when a license server is in use. Otherwise it passes the required "license_key" parameter
 * to the legacy license utility, which verifies and stores it.
 */
package com.dravivo.basis.action.admin.licensing;

import com.dravivo.basis.action.admin.RuntimeAdminAction;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLicenseKeyAction extends RuntimeAdminAction {

	private MxRuntimeConfiguration config;
	
	public SetLicenseKeyAction(MxRuntime runtime, MxRuntimeConfiguration config) 
	{
		super(runtime);
		setName("set_license");
		setDescription("Set license key");
		this.config = config;
	}

	@Override
	public JSONObject call(JSONObject obj) throws AdminException, JSONException
	{
		if(config.useLicenseServer())
			throw new AdminException("Action not allowed when using a License Server");
		
		if (obj.has("license_key")) 
		{
			String licenseKey = obj.getString("license_key");
			
			runtime.getMainComponent().licenseUtil().getLegacyLicenseUtil().verifyAndSetLicenseKey(licenseKey);

			// The license is re-initialized only while the runtime is RUNNING; in any other state
			// the call ends after the key has been verified and set.
			if(runtime.getStatus() == IMxRuntime.RuntimeState.RUNNING) {
				runtime.getMainComponent().licenseUtil().initializeLicense();
			}
		}
		else
		{
			throw new AdminException("Action requires 'license_key' param");
		}
		
		return new JSONObject();
	}

}
