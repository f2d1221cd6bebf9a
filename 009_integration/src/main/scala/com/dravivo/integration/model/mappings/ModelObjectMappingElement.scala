/*
 * Declares the read-only shape of a mapping element that maps an entity, with nested child
 * elements and object handling settings.
 */
package com.dravivo.integration.model.mappings

trait ModelObjectMappingElement extends ModelMappingElement {
  def mappingMicroflowCall: ModelMappingMicroflowCall
  def children: IndexedSeq[ModelMappingElement]
  def entity: String
  def association: String
  def objectHandling: ModelObjectHandlingEnum
  def objectHandlingBackup: ModelObjectHandlingBackupEnum
  def objectHandlingBackupOverride: Boolean
  def isDefaultType: Boolean
}
