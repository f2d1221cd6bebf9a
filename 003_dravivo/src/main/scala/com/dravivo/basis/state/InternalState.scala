/*
 * Extends the read-only State contract with session-scoped storing, retrieval and deletion of
 * objects. It also tracks commit, rollback and delete outcomes and holds auto-commit entries.
 * Several operations have default bodies that implementations may override: marking ids as
 * committed or deleted simply deletes them, while marking rollbacks and importing state do
 * nothing.
 */
package com.dravivo.basis.state

import java.util.UUID

import com.dravivo.core.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

trait InternalState extends State {
  val sessionId: UUID

  def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject]

  def retrieve: List[IDravivoObject]

  def delete(id: IDravivoIdentifier): Unit

  /**
   * Deletes ids one at a time in list order, and an empty list does nothing.
   */
  def delete(ids: List[IDravivoIdentifier]): Unit = ids.foreach(delete)

  def store(obj: IDravivoObject): Unit

  /**
    * Store or replace an object in state under a single shared ID.
    */
  def storeSingleInstance(obj: IDravivoObject): Unit

  /**
    * Remove an object from state without indicating an operation on it (like commit, rollback or delete).
    */
  def removeFromState(id: IDravivoIdentifier): Unit

  /**
   * By default a committed object leaves state the same way a deleted one does.
   */
  def markAsCommitted(ids: List[IDravivoIdentifier]): Unit = delete(ids)

  def markAsDeleted(ids: List[IDravivoIdentifier]): Unit = delete(ids)

  /**
   * This is a no-op by default, unlike the commit and delete markers, so rolled-back objects stay
   * in state.
   */
  def markAsRolledBack(ids: List[IDravivoIdentifier]): Unit = {}

  def getCommittedIds: List[IDravivoIdentifier]

  def getRolledBackIds: List[IDravivoIdentifier]

  def getDeletedIds: List[IDravivoIdentifier]

  def getCommittedOrRollbackedObjects(core: ICore, context: IContext, ids: List[IDravivoIdentifier]): List[IDravivoObject]

  def importState(objects: List[IDravivoObject], commits: List[IDravivoIdentifier], rollbacks: List[IDravivoIdentifier], deletes: List[IDravivoIdentifier]): Unit = {}

  def storeAutoCommitEntries(autoCommitEntries: List[IDravivoObject]): Unit

  def removeAutoCommitEntries(context: IContext, autoCommittedObjects: List[IDravivoObject]): Unit

  def findAutoCommitEntry(context:IContext, id: IDravivoIdentifier): Option[IDravivoObject]
}
