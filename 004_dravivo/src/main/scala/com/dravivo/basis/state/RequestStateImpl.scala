/*
 * Forwards each state event to the registered listeners in registration order and stores no
 * objects itself. Registration runs under a lock and replaces the whole immutable list, so the
 * forwarding methods read one snapshot without locking. A listener registered while an event is
 * being forwarded may miss that event.
 */
package com.dravivo.basis.state
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

@SuppressWarnings(Array("org.wartremover.warts.Var"))
class RequestStateImpl extends RequestState {
  /**
   * Volatile so that threads forwarding events see the new list that registerStateListener
   * assigns.
   */
  @volatile
  private var stateListeners: List[StateListener] = List.empty[StateListener]

  override def registerStateListener(stateListener: StateListener): Unit = {
    synchronized {
      // Duplicates are found by reference identity, so registering the same instance twice adds it
      // once, while distinct but equal listeners are both kept.
      if (!stateListeners.exists(_ eq stateListener)) {
        stateListeners = stateListeners :+ stateListener
      }
    }
  }

  /**
   * Only the objects reach the listeners, which store them one by one as RuntimeStateImpl does.
   */
  override def importState(objects: List[IDravivoObject], commits: List[Long], rollbacks: List[Long], deletes: List[Long], creates: List[Long]): Unit =
    stateListeners.foreach(_.importState(objects))

  override def onCreate(obj: IDravivoObject): Unit = stateListeners.foreach(_.onCreate(obj))

  /**
   * The eviction flag is passed on unchanged; RuntimeStateImpl uses it to drop stored objects of
   * related entities before storing.
   */
  override def onCreateLocal(obj: IDravivoObject, evictOtherInstancesFromState: Boolean): Unit = stateListeners.foreach(_.onCreateLocal(obj, evictOtherInstancesFromState))

  override def onChange(obj: IDravivoObject): Unit = stateListeners.foreach(_.onChange(obj))

  override def onCommit(id: IDravivoIdentifier): Unit = stateListeners.foreach(_.onCommit(id))

  override def onUndoCommit(obj: IDravivoObject): Unit = stateListeners.foreach(_.onUndoCommit(obj))

  override def onDelete(id: IDravivoIdentifier): Unit = stateListeners.foreach(_.onDelete(id))

  override def onUndoDelete(obj: IDravivoObject): Unit = stateListeners.foreach(_.onUndoDelete(obj))

  override def onRollback(id: IDravivoIdentifier): Unit = stateListeners.foreach(_.onRollback(id))

  override def onRollbackError(id: IDravivoIdentifier): Unit = stateListeners.foreach(_.onRollbackError(id))

  override def markAsCommitted(ids: List[Long]): Unit = stateListeners.foreach(_.markAsCommitted(ids))

  override def markAsDeleted(ids: List[Long]): Unit = stateListeners.foreach(_.markAsDeleted(ids))

  override def markAsRollbacked(ids: List[Long]): Unit = stateListeners.foreach(_.markAsRolledBack(ids))

  override def markAsUpdated(ids: List[IDravivoIdentifier]): Unit = stateListeners.foreach(_.markAsUpdated(ids))

  override def connect(id: IDravivoIdentifier, otherId: IDravivoIdentifier): Unit = stateListeners.foreach(_.connect(id, otherId))
}
