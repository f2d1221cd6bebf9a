/*
 * Declares license initialization, which may throw AdminException, plus runtime-duration checks,
 * configuration and license id lookup.
 */
package com.dravivo.basis.util.license

import com.dravivo.m2ee.api.AdminException

trait LicenseService {
  @throws[AdminException]
  def initialize(): Unit

  def checkRuntimeDuration(): Unit

  def licenseConfiguration: LicenseConfiguration

  def getLicenseId: String
}
