package com.dravivo.basis.state

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * Every method defaults to a no-op, so a listener overrides only the events it handles.
 */
trait StateListener {
  def importState(objects: Seq[IDravivoObject]): Unit = {}

  def onCreate(obj: IDravivoObject): Unit = {}

  def onCreateLocal(obj: IDravivoObject, evictOtherInstancesFromState: Boolean): Unit = {}

  def onChange(obj: IDravivoObject): Unit = {}

  def onCommit(id: IDravivoIdentifier): Unit = {}

  def onUndoCommit(obj: IDravivoObject): Unit = {}

  def onDelete(id: IDravivoIdentifier): Unit = {}

  def onUndoDelete(obj: IDravivoObject): Unit = {}

  def markAsUpdated(ids: List[IDravivoIdentifier]): Unit = {}

  def onRollback(id: IDravivoIdentifier): Unit = {}

  def onRollbackError(id: IDravivoIdentifier): Unit = {}

  def markAsCommitted(ids: List[Long]): Unit = {}

  def markAsDeleted(ids: List[Long]): Unit = {}

  /**
   * Spelled markAsRolledBack here but markAsRollbacked in RequestState; an override must use this
   * spelling.
   */
  def markAsRolledBack(ids: List[Long]): Unit = {}

  def connect(id: IDravivoIdentifier, otherId: IDravivoIdentifier): Unit = {}
}
