/*
 * Answers the get_license_information admin request with a JSON object that holds the license id
 * and, when one is available, the license itself. A LicenseVerificationException raised during the
 * lookup becomes an AdminException.
 */
package com.dravivo.basis.action.admin.licensing

import com.dravivo.basis.action.admin.JSON
import com.dravivo.basis.util.license.{LicenseUtil, LicenseVerificationException}
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import org.json.JSONObject

class GetLicenseInfoAction(licenseUtil: => LicenseUtil)
  extends AdminAction("get_license_information", "Return license info") {

  override def execute(params: JSONObject): JSONObject = {
    try {
      val result = JSON.Object("license_id" -> licenseUtil.licenseId)
      // licenseUtil is passed by name, so each use here evaluates it again.
      if (licenseUtil.licenseForAdminAction.isDefined) {
        result.put("license", licenseUtil.licenseForAdminAction.get)
      } else {
        result
      }
    } catch {
      case e: LicenseVerificationException => throw new AdminException("Couldn't read license information", e)
    }
  }

}
