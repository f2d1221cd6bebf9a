/*
 * Capability flags an entity source may override; each defaults to true.
 */
package com.dravivo.modelstorage

trait EntitySourceCapabilities {
  def isCountable: Boolean = true
  def isCreatable: Boolean = true
  def isTopSupported: Boolean = true
  def isSkipSupported: Boolean = true
}
