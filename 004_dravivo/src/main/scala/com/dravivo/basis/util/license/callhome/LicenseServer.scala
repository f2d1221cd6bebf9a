/*
 * Builds a license server client by mixing HttpRouting into LicenseServerClient, with the given
 * configuration as its config.
 */
package com.dravivo.basis.util.license.callhome

import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.LicenseServerConfiguration

private[callhome] object LicenseServer {
  def getClient(licenseServerConfig: LicenseServerConfiguration) =
    new LicenseServerClient with HttpRouting {
      val config = licenseServerConfig
    }
}
