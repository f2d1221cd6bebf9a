/*
 * Flags whether remote associations may be created or updated from the parent or child side.
 */
package com.dravivo.model.domainmodels

trait ModelRemoteAssociationSource extends ModelAssociationSource {
  def updatableFromParent: Boolean
  def updatableFromChild:  Boolean
  def creatableFromParent: Boolean
  def creatableFromChild:  Boolean
}
