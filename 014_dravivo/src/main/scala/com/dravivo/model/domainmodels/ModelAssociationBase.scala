/*
 * Declares, as abstract accessors, the association members that ModelAssociation fills with its
 * constructor fields: storage GUID, kind, owner, delete behaviour, parent end, names, source and
 * navigability.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

trait ModelAssociationBase extends ModelElement {
  def dataStorageGuid: UUID
  def `type`: ModelAssociationType
  def owner: ModelAssociationOwner
  def deleteBehavior: ModelAssociationDeleteBehavior
  def parent: ModelEntity
  def qualifiedName: String
  def unqualifiedName: String
  def source: Option[ModelAssociationSource]
  def navigability: ModelNavigability
}
