/*
 * Returns license details for the "get_license_information" action. The license object is included
 * only when the license utility defines one for admin actions, while the license id is always
 * added. A license verification failure becomes an AdminException that keeps the original as its
 * cause.
 */
package com.dravivo.basis.action.admin.licensing;

import com.dravivo.basis.action.admin.RuntimeAdminAction;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.util.license.LicenseUtil;
import com.dravivo.basis.util.license.LicenseVerificationException;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInfoAction extends RuntimeAdminAction {
	private static final String LICENSE = "license";
	private static final String LICENSE_ID = "license_id";

	public GetLicenseInfoAction(MxRuntime runtime) {
		super("get_license_information", "Return license info", runtime);
	}

	@Override
	public JSONObject call(JSONObject params) throws AdminException, JSONException{
		try {
			JSONObject jso = new JSONObject();
			LicenseUtil licenseUtil = runtime.getMainComponent().licenseUtil();
			// licenseForAdminAction returns an optional value; when it is empty the "license" key
			// is left out of the answer entirely.
			if (licenseUtil.licenseForAdminAction().isDefined()) {
				jso.put(LICENSE, (Object) licenseUtil.licenseForAdminAction().get());
			}
			jso.put(LICENSE_ID, licenseUtil.licenseId());
			return jso;
		} catch (LicenseVerificationException e) {
			throw new AdminException("Couldn't read license information", e);
		}
	}

}
