package com.dravivo.basis.util.license.callhome

import java.net.URL

/**
 * Configuration of the license server
 * @param url - license server URL
 */
private[dravivo] case class LicenseServerConfiguration(url: URL)
