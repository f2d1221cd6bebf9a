/*
 * Declares the request-level state contract: lifecycle hooks for creating, changing, committing,
 * deleting and rolling back objects, their undo forms, and bulk marks by numeric id; listeners
 * registered through registerStateListener can receive these events.
 */
package com.dravivo.basis.state

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject

trait RequestState {
  def registerStateListener(stateListener: StateListener): Unit

  def importState(objects: List[IDravivoObject], commits: List[Long], rollbacks: List[Long], deletes: List[Long], creates: List[Long]): Unit

  def onCreate(obj: IDravivoObject): Unit

  def onCreateLocal(obj: IDravivoObject, evictOtherInstancesFromState: Boolean): Unit

  def onChange(obj: IDravivoObject): Unit

  def onCommit(id: IDravivoIdentifier): Unit

  def onUndoCommit(obj: IDravivoObject): Unit

  def onDelete(id: IDravivoIdentifier): Unit

  def onUndoDelete(obj: IDravivoObject): Unit

  def markAsUpdated(ids: List[IDravivoIdentifier]): Unit

  def onRollback(id: IDravivoIdentifier): Unit

  def onRollbackError(id: IDravivoIdentifier): Unit

  /**
   * The bulk marks take raw Long ids, unlike the single-object hooks, which take identifiers or
   * whole objects.
   */
  def markAsCommitted(ids: List[Long]): Unit

  def markAsRollbacked(ids: List[Long]): Unit

  def markAsDeleted(ids: List[Long]): Unit

  def connect(id: IDravivoIdentifier, otherId: IDravivoIdentifier): Unit
}
