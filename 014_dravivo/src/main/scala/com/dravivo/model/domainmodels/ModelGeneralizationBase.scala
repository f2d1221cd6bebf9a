/*
 * Declares the generalization flags and target name as abstract members, which ModelGeneralization
 * fills from its constructor fields.
 */
package com.dravivo.model.domainmodels

trait ModelGeneralizationBase extends com.dravivo.modelstorage.ModelElement {
  def persistable: Boolean
  def hasCreatedDate: Boolean
  def hasChangedDate: Boolean
  def hasOwner: Boolean
  def hasChangedBy: Boolean
  def generalization: String
}
