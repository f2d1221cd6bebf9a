/*
 * Licensed products keyed by String, each with its own map of properties.
 */
package com.dravivo.core.conf

trait LicenseInfo {
  def products(): java.util.Map[String, java.util.Map[String, Any]]
}
