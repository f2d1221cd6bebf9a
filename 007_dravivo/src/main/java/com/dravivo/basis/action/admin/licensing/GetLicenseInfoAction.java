/*
 * Answers the get_license_information admin call with a JSON object holding the license details
 * and a license id. They come either from the call-home license service or from the legacy license
 * utility, depending on whether the runtime configuration says a license server is used. Both
 * sources are reached through the main component's license utility. Any
 * LicenseVerificationException raised while reading them is rethrown as an AdminException.
 */
package com.dravivo.basis.action.admin.licensing;

import com.dravivo.basis.action.admin.RuntimeAdminAction;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.util.license.LicenseConfiguration;
import com.dravivo.basis.util.license.LicenseVerificationException;
import com.dravivo.basis.util.license.callhome.LicenseService;
import com.dravivo.basis.util.license.legacy.LegacyLicenseUtil;
import com.dravivo.basis.util.license.legacy.LicenseVerifier;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInfoAction extends RuntimeAdminAction {

	private static final String LICENSE = "license";
	private static final String LICENSE_ID = "license_id";
	private MxRuntimeConfiguration config;
	
	public GetLicenseInfoAction(MxRuntime runtime, MxRuntimeConfiguration config){
		super(runtime);
		setName("get_license_information");
		setDescription("Return license info");
		this.config = config;
	}

	@Override
	public JSONObject call(JSONObject obj) throws AdminException, JSONException {
		try {
			
			JSONObject result = new JSONObject();
			LocalComponent mainComponent = runtime.getMainComponent();
			
			if(config.useLicenseServer()) {
				LicenseService callHomeLicenseService = mainComponent.licenseUtil().getCallHomeLicenseService();
				LicenseConfiguration licenseConfiguration = callHomeLicenseService.getLicenseConfiguration();
				// The check is by reference against UNLICENSED(), so only that exact instance
				// leaves the "license" key out; the license id is still added below.
				if(licenseConfiguration != LicenseConfiguration.UNLICENSED()) {
					// The license JSON is printed compactly and parsed again, so the result holds
					// a nested object rather than a string.
					result.put(LICENSE, new JSONObject(licenseConfiguration.getLicenseAsJson().compactPrint()));
				} 
				result.put(LICENSE_ID, callHomeLicenseService.getLicenseId(mainComponent));
			} else {
			
				LegacyLicenseUtil legacyLicenseUtil = mainComponent.licenseUtil().getLegacyLicenseUtil();
				LicenseVerifier licenseVerifier = new LicenseVerifier(legacyLicenseUtil);
				JSONObject licenseInformation = licenseVerifier.getLicenseInformation();
				if (licenseInformation != null) {
					result.put(LICENSE, licenseInformation);
				}
				
				// org.json drops a key that is put with a null value, so a null id leaves
				// "license_id" absent from the result.
				String licenseId = legacyLicenseUtil.getHashedLicenseID();
				result.put(LICENSE_ID, licenseId);
			}
			
			return result;

		} catch (LicenseVerificationException e) {
			throw new AdminException("Couldn't read license information", e);
		}		
	}
}
