/*
 * Removes from a session's in-memory state every stored object that is neither reachable from the
 * session's client or java action roots nor autocommitted. collect first fills an edge map from
 * each object's current and original references and reference sets. It then walks that map
 * breadth-first from the roots and deletes every id left unmarked. Nothing runs once the session
 * reference reports it is destroyed.
 */
package com.dravivo.basis.session

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.log.LogManagerConstants
import com.dravivo.basis.state.InMemorySessionState
import com.dravivo.basis.state.internal.InMemorySessionStateStoreAndMonitoring
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class GarbageCollector(component: LocalComponent, sessionRef: SessionPhantomReference) {
  private val sessionDataInMemory = component.sessionStateStore.asInstanceOf[InMemorySessionStateStoreAndMonitoring]
  private val context: Context = component.core.createSystemContext
  private val sessionId = sessionRef.sessionId
  /**
   * Edges are stored both ways, so anything that points at a live object is live too: if root A
   * references B and C references B, then B and C are both kept.
   */
  private val referenceValuesById = new mutable.HashMap[IDravivoIdentifier, mutable.Set[IDravivoIdentifier]]
    with mutable.MultiMap[IDravivoIdentifier, IDravivoIdentifier]

  def collect(): Unit = {
    if (sessionRef.isDestroyed) return

    val inMemoryState = sessionDataInMemory.load(sessionId)
    val ids = inMemoryState.getIds

    collectReferenceValues(inMemoryState, ids)

    val workingQueue = new mutable.Queue[IDravivoIdentifier]()

    workingQueue ++= (sessionRef.clientRoots.toSet ++ sessionRef.javaActionRoots.toSet)

    // Mark every identifier reachable from the client and java action roots as live
    val liveData = scala.collection.mutable.Set[IDravivoIdentifier]()

    while (workingQueue.nonEmpty) {
      val id = workingQueue.dequeue()
      // add returns false for an id already visited, so each id's neighbours are enqueued at most
      // once and cycles cannot loop forever.
      val added = liveData.add(id)
      val optionObjs = referenceValuesById.get(id)
      if (added && optionObjs.isDefined) {
        optionObjs.get.foreach(workingQueue.enqueue(_))
      }
    }

    def isAutoCommitted(id: IDravivoIdentifier, inMemoryState: InMemorySessionState): Boolean = {
      val objectFromMemory = inMemoryState.retrieve(id)
      // An id with no object in memory counts as not autocommitted.
      objectFromMemory.map(_.getState == ObjectState.AUTOCOMMITTED).getOrElse(false)
    }

    // Only ids stored in the session are filtered, so roots with no stored object are marked live
    // but never deleted.
    val idsToRemove = ids filter { id =>
      !liveData.contains(id) && !isAutoCommitted(id, inMemoryState)
    }

    if (component.core.getLogger(LogManagerConstants.CORE).isTraceEnabled) {
      component.core.getLogger(LogManagerConstants.CORE).trace("Garbage collected %s objects for session %s".format(idsToRemove.size, sessionId))
    }

    idsToRemove.foreach(inMemoryState.delete)
  }

  private def collectReferenceValues(inMemoryState: InMemorySessionState, ids: List[IDravivoIdentifier]): Unit = {
    def getReferenceValues(mxObject: IDravivoObject): mutable.Buffer[IDravivoIdentifier] = {
      // Original values are kept alongside current ones, so an object referenced before an
      // uncommitted change survives. Null values from unset references are dropped before the
      // result is returned.
      val referenceValues = mxObject.getReferences(context).flatMap { ref => Set(ref.getValue(context), ref.getOriginalValue(context)) }
      val referenceSetValues = mxObject.getReferenceSets(context).flatMap { refSet =>
        refSet.getValue(context).toSet ++ refSet.getOriginalValue(context).toSet
      }
      (referenceValues ++ referenceSetValues).filter(_ != null)
    }

    inMemoryState.retrieve(ids).foreach { mxObject =>
      getReferenceValues(mxObject).foreach { refId =>
        referenceValuesById.addBinding(mxObject.getId, refId)
        referenceValuesById.addBinding(refId, mxObject.getId)
      }
    }
  }
}

object GarbageCollector {
  def apply(component: LocalComponent, sessionRef: SessionPhantomReference): GarbageCollector = new GarbageCollector(component, sessionRef)
}
