/*
 * A singleton entity source for local data, with no source type or document name, and never
 * remote.
 */
package com.dravivo.datastorage.model

case object LocalEntitySource extends EntitySource {
  override val sourceType: Option[String] = None
  override val sourceDocumentName: Option[String] = None
  override val isRemote: Boolean = false
}
