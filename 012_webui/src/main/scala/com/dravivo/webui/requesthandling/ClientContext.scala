/*
 * Builds the context that one client request runs under: a ContextImpl wired to the session's
 * component, plus a ClientState that is registered as the listener of the context's internal
 * state, so each create, change, commit, delete and rollback lands in its id sets. Request
 * handlers later read those sets, the held objects and the feedback list to build the response.
 * ClientState locks on itself and ClientContext locks on its feedback buffer, and every reader
 * gets an immutable copy taken under the lock, so later events never change a list already handed
 * out.
 */
package com.dravivo.webui.requesthandling

import com.dravivo.basis.action.ContextImpl
import com.dravivo.basis.session.Session
import com.dravivo.basis.state.StateListener
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IFeedback}

import scala.collection.mutable

/**
 * The context of one client request: it collects the feedback for the client and, through its
 * ClientState, what the request did to the objects. Clones share both.
 */
class ClientContext(session: Session, sudo: Boolean, executionType: ExecutionType, skipAutoCommitCheckOnTransactionEnd: Boolean)
  extends ContextImpl(session, session.getComponent.connectionBus, session.getComponent.configuration, sudo, executionType, skipAutoCommitCheckOnTransactionEnd) {

  /**
   * Passes ExecutionType.UNKNOWN for callers that have no execution type.
   */
  def this(session: Session, sudo: Boolean, skipAutoCommitCheckOnTransactionEnd: Boolean) =
    this(session, sudo, ExecutionType.UNKNOWN, skipAutoCommitCheckOnTransactionEnd)

  private val clientState = new ClientState
  private val feedbacks = mutable.ArrayBuffer.empty[IFeedback]
  // Registering in the constructor puts the listener in place before any operation runs through
  // this context, so no state event is missed.
  internalState().registerStateListener(clientState)

  def state(): ClientState = clientState

  /** An equal feedback already given is not added twice. */
  def addFeedback(feedback: IFeedback): Unit = feedbacks.synchronized {
    // contains compares by equals over the whole buffer, and feedbacks keep the order in which
    // they were first added.
    if (!feedbacks.contains(feedback)) feedbacks += feedback
  }

  def feedbackList: Seq[IFeedback] = feedbacks.synchronized(feedbacks.toList)
}

/**
 * Records which objects a request created, changed, committed, deleted and rolled back, and the
 * objects it holds, so the response can tell the client about them.
 */
class ClientState extends StateListener {
  /**
   * Keyed by numeric id; put on an id already present replaces the object without moving it, so
   * allObjects keeps the order in which objects first entered the state.
   */
  private val objects = mutable.LinkedHashMap.empty[Long, IDravivoObject]
  /**
   * Linked sets keep event order and drop repeated ids.
   */
  private val created = mutable.LinkedHashSet.empty[Long]
  private val committed = mutable.LinkedHashSet.empty[Long]
  private val deleted = mutable.LinkedHashSet.empty[Long]
  private val rollbacked = mutable.LinkedHashSet.empty[Long]
  private val evicted = mutable.LinkedHashSet.empty[Long]
  private val updated = mutable.LinkedHashSet.empty[IDravivoIdentifier]
  private val resultObjects = mutable.ArrayBuffer.empty[IDravivoObject]

  /**
   * The lock is reentrant, so onCreate and the undo handlers can call this while already holding
   * it.
   */
  private def store(obj: IDravivoObject): Unit = synchronized { objects.put(obj.getId.toLong, obj) }

  /**
   * Takes no lock of its own; store locks once per object.
   */
  override def importState(objs: Seq[IDravivoObject]): Unit = objs.foreach(store)
  override def onCreate(obj: IDravivoObject): Unit = synchronized { store(obj); created += obj.getId.toLong }
  /**
   * With eviction on, every other held object whose entity is a generalisation or specialisation
   * of the new one's is dropped and recorded as evicted. Example: new object 5 of B, state holding
   * 3 of A (B extends A) and 4 of unrelated C: 3 is evicted, 4 stays.
   */
  override def onCreateLocal(obj: IDravivoObject, evictOtherInstancesFromState: Boolean): Unit = synchronized {
    if (evictOtherInstancesFromState) {
      // collect builds a new map first, so the removals below never change the map while it is
      // being traversed.
      val others = objects.collect { case (id, o) if id != obj.getId.toLong &&
        (o.getMetaObject.isSubClassOf(obj.getMetaObject) || obj.getMetaObject.isSubClassOf(o.getMetaObject)) => id }
      others.foreach { id => objects.remove(id); evicted += id }
    }
    onCreate(obj)
  }
  override def onChange(obj: IDravivoObject): Unit = store(obj)
  override def onCommit(id: IDravivoIdentifier): Unit = synchronized { committed += id.toLong }
  override def onUndoCommit(obj: IDravivoObject): Unit = synchronized { committed -= obj.getId.toLong; store(obj) }
  /**
   * The id stays in created, so getCreatedStateIds can subtract it and
   * calculateIdsIrrelevantToClient can find it.
   */
  override def onDelete(id: IDravivoIdentifier): Unit = synchronized { deleted += id.toLong; objects.remove(id.toLong) }
  override def onUndoDelete(obj: IDravivoObject): Unit = synchronized { deleted -= obj.getId.toLong; store(obj) }
  override def onRollback(id: IDravivoIdentifier): Unit = synchronized { rollbacked += id.toLong; objects.remove(id.toLong) }
  /**
   * Only drops the object; unlike onRollback, the id is not recorded as rolled back.
   */
  override def onRollbackError(id: IDravivoIdentifier): Unit = synchronized { objects.remove(id.toLong) }
  override def markAsCommitted(ids: List[Long]): Unit = synchronized { committed ++= ids }
  override def markAsDeleted(ids: List[Long]): Unit = synchronized { deleted ++= ids; ids.foreach(objects.remove) }
  override def markAsRolledBack(ids: List[Long]): Unit = synchronized { rollbacked ++= ids; ids.foreach(objects.remove) }
  override def markAsUpdated(ids: List[IDravivoIdentifier]): Unit = synchronized { updated ++= ids }

  def allObjects: Seq[IDravivoObject] = synchronized(objects.values.toList)
  /**
   * Example: created {1, 2}, deleted {2} gives [1].
   */
  def getCreatedStateIds: Seq[Long] = synchronized((created -- deleted).toList)
  def getCommittedIds: Seq[Long] = synchronized((committed -- deleted).toList)
  def getDeletedIds: Seq[Long] = synchronized(deleted.toList)
  def getRollbackedIds: Set[Long] = synchronized(rollbacked.toSet)
  def getUpdatedIds: Seq[IDravivoIdentifier] = synchronized(updated.toList)

  /** Objects created and deleted within this request, and objects evicted from the state: the client never saw them. */
  def calculateIdsIrrelevantToClient: Set[Long] = synchronized((created intersect deleted).toSet ++ evicted)

  def addResultObjects(objs: Iterable[IDravivoObject]): Unit = synchronized { resultObjects ++= objs }
  def getResultObjects: Seq[IDravivoObject] = synchronized(resultObjects.toList)

  /** The objects of ids, in that order: those in the state, the others from orElse. */
  def retrieveFromStateOrElse(context: IContext, ids: Seq[Long], orElse: Seq[Long] => Seq[IDravivoObject]): Seq[IDravivoObject] = {
    // Only this lookup holds the lock; orElse runs outside it, so a slow retrieval does not block
    // listener calls.
    val inState = synchronized(ids.flatMap(id => objects.get(id).map(id -> _)).toMap)
    val missing = ids.filterNot(inState.contains)
    // orElse gets only the missing ids, and is not called when none are missing.
    val others = if (missing.isEmpty) Map.empty[Long, IDravivoObject] else orElse(missing).map(o => o.getId.toLong -> o).toMap
    // Ids that neither source returns are dropped, so the result can be shorter than ids. Example:
    // ids [7, 8, 9], 8 held, orElse returns only 7: the result is [7, 8].
    ids.flatMap(id => inState.get(id).orElse(others.get(id)))
  }
}
