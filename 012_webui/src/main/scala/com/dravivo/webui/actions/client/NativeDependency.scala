/*
 * Compares same-named dependencies by the version prefix before the last dot, and flags same-name
 * mismatches.
 */
package com.dravivo.webui.actions.client

case class NativeDependency(dependency: String, version: String) {
  // for matching purposes we only use <major>.<minor>
  def versionWithoutPatch: String =
    // "1.2.3" gives "1.2"; with no dot, lastIndexOf returns -1, giving an empty prefix that
    // matches any version.
    version.slice(0, version.lastIndexOf("."))

  def matches(other: NativeDependency): Boolean =
    other.dependency == dependency && (versionWithoutPatch.isEmpty ||
      other.version == versionWithoutPatch ||
      other.version.startsWith(versionWithoutPatch + "."))

  def isVersionMismatch(other: NativeDependency): Boolean =
    other.dependency == dependency && !matches(other)
}
