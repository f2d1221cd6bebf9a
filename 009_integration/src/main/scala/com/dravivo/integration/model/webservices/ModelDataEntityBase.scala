/*
 * Extends a member with child members, an entity name and item name.
 */
package com.dravivo.integration.model.webservices

trait ModelDataEntityBase extends ModelDataMember {
  def childMembers: IndexedSeq[ModelDataMember]

  def entity: String

  def exposedItemName: String
}
