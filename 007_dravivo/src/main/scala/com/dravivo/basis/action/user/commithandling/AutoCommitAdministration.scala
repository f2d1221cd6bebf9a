/*
 * Keeps track of which objects are auto-committed and of the entry objects that record this,
 * behind one trait with three variants. One variant knows of no auto-committed objects and refuses
 * registration. Another keeps entries in a caller-supplied mutable map keyed by the auto-committed
 * object's id as a Long. The third reads the status from runtime state. In the map variant,
 * register adds entries and deleteAutoCommitEntries finds the entries of committed objects, hands
 * them to a caller-given delete function, then drops them from the map.
 */
package com.dravivo.basis.action.user.commithandling

import com.dravivo.basis.action.Context
import com.dravivo.basis.state.RuntimeState
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState

import scala.collection.mutable

trait AutoCommitAdministration {
  def isAutoCommitted(id: IDravivoIdentifier): Boolean

  def register(autoCommitEntry: IDravivoObject)(implicit context: Context): Unit

  private[commithandling] def unregister(autoCommittedObjectId: IDravivoIdentifier): Unit

  private[commithandling] def getAutoCommitEntry(autoCommittedObject: IDravivoObject): Option[IDravivoObject]

  def deleteAutoCommitEntries(core: ICore, committedObjects: List[IDravivoObject], delete: List[IDravivoObject] => Unit): Unit
}

/**
 * Reports every id as not auto-committed and holds no entries, so unregister and
 * deleteAutoCommitEntries do nothing.
 */
object EmptyAutoCommitAdministration extends AutoCommitAdministration {
  override def isAutoCommitted(id: IDravivoIdentifier): Boolean = false

  override def register(autoCommitEntry: IDravivoObject)(implicit context: Context): Unit = {
    throw new DravivoRuntimeException("Registration of new auto-committed objects not supported here.")
  }

  override private[commithandling] def unregister(autoCommittedObjectId: IDravivoIdentifier): Unit = {}

  override private[commithandling] def getAutoCommitEntry(autoCommittedObject: IDravivoObject): Option[IDravivoObject] = None

  override def deleteAutoCommitEntries(core: ICore, committedObjects: List[IDravivoObject], delete: (List[IDravivoObject]) => Unit): Unit = {}
}

/**
 * The map is passed in, so whoever created it shares it with this instance and can see the entries
 * added and removed here.
 */
class MapBasedAutoCommitAdministration(entriesByAutoCommittedObjectId: mutable.Map[Long, IDravivoObject]) extends AutoCommitAdministration {
  override def isAutoCommitted(id: IDravivoIdentifier): Boolean = {
    entriesByAutoCommittedObjectId.contains(id.toLong)
  }

  override def register(autoCommitEntry: IDravivoObject)(implicit context: Context): Unit = {
    // Reads ObjectId through a sudo context, and clones one only when the caller's context is not
    // already sudo.
    val sudoContext = if (context.isSudo) context else context.createSudoClone
    val autoCommittedObjectId = autoCommitEntry.getValue(sudoContext, "ObjectId").asInstanceOf[Long]

    // The first entry registered for an id stays, and a later entry for the same id is ignored.
    if (!entriesByAutoCommittedObjectId.contains(autoCommittedObjectId)) {
      entriesByAutoCommittedObjectId += autoCommittedObjectId -> autoCommitEntry
    }
  }

  override private[commithandling] def unregister(autoCommittedObjectId: IDravivoIdentifier): Unit = {
    entriesByAutoCommittedObjectId -= autoCommittedObjectId.toLong
  }

  override private[commithandling] def getAutoCommitEntry(autoCommittedObject: IDravivoObject): Option[IDravivoObject] = {
    entriesByAutoCommittedObjectId.get(autoCommittedObject.getId.toLong)
  }

  override def deleteAutoCommitEntries(core: ICore, committedObjects: List[IDravivoObject], delete: (List[IDravivoObject]) => Unit): Unit = {
    // Pairs each committed object with its entry and drops objects that have none. For committed
    // objects A with id 5 and B with id 7, and a map holding only 5 -> E, the result is [(A, E)].
    val objectsWithEntriesToDelete =
      for {
        committedObject <- committedObjects
        committedEntry <- entriesByAutoCommittedObjectId.get(committedObject.getId().toLong)
      }
      yield (committedObject, committedEntry)

    if (objectsWithEntriesToDelete.nonEmpty) {
      val (objectsHavingEntries, entries) = objectsWithEntriesToDelete.unzip
      // Delete runs before unregistering, so if it throws, the entries stay in the map.
      delete(entries)
      objectsHavingEntries.foreach(a => unregister(a.getId))
    }
  }
}

/**
 * An id counts as auto-committed only if the runtime state holds an object for it whose state is
 * AUTOCOMMITTED. The other methods do nothing.
 */
class SystemSessionAutoCommitAdministration(state: RuntimeState) extends AutoCommitAdministration {
  override def isAutoCommitted(id: IDravivoIdentifier): Boolean = {
    this.state.retrieve(id).exists(_.getState == ObjectState.AUTOCOMMITTED)
  }

  override def register(autoCommitEntry: IDravivoObject)(implicit context: Context): Unit = {}

  override private[commithandling] def unregister(autoCommittedObjectId: IDravivoIdentifier): Unit = {}

  override private[commithandling] def getAutoCommitEntry(autoCommittedObject: IDravivoObject): Option[IDravivoObject] = None

  override def deleteAutoCommitEntries(core: ICore, committedObjects: List[IDravivoObject], delete: (List[IDravivoObject]) => Unit): Unit = {}
}
