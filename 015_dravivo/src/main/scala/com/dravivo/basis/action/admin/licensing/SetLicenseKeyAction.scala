/*
 * Handles the set_license admin request by storing the given key and replying with an empty JSON
 * object; the license is initialized at once only while the runtime is RUNNING.
 */
package com.dravivo.basis.action.admin.licensing

import com.dravivo.basis.action.admin.JSON
import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.util.license.LicenseUtil
import com.dravivo.m2ee.api.{AdminAction, AdminException, IMxRuntime}
import org.json.JSONObject

class SetLicenseKeyAction(runtime: MxRuntime, licenseUtil: => LicenseUtil)
  extends AdminAction("set_license", "Set license key") {

  override def execute(params: JSONObject): JSONObject = {
    // A missing key fails the request before anything is stored.
    if (!params.has("license_key")) {
      throw new AdminException("Action requires 'license_key' param")
    }
    val licenseKey = params.getString("license_key")
    licenseUtil.setLicenseKey(licenseKey)
    if (runtime.getStatus == IMxRuntime.RuntimeState.RUNNING) {
      licenseUtil.initializeLicense()
    }
    JSON.Object.empty
  }

}
