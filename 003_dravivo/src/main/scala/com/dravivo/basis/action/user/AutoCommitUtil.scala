/*
 * Finds objects that become committed automatically because they are reachable by reference from
 * given objects, and records them per session as System.AutoCommitEntry objects holding a
 * SessionId and an ObjectId. determineToBeAutoCommittedObjects walks the references, and
 * constructAutoCommitEntries builds entries for non-system sessions. An AutoCommitEntryMapper is
 * built from the stored entries or, for system sessions, from the context's internal state. It
 * tells whether an id is auto-committed and selects the entries of committed objects for deletion.
 */
package com.dravivo.basis.action.user

import java.util.UUID

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.state.InternalState
import com.dravivo.core.ICore
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable
import scala.language.postfixOps
import scala.collection.JavaConverters._

object AutoCommitUtil {

  implicit class ToMutableMap[A](t: Traversable[A]) {
    /**
     * Copies the pairs into a new mutable map in traversal order, so a later pair overwrites an
     * earlier one with the same key. The evidence parameter limits the call to collections of
     * pairs.
     */
    def toMutableMap[K,V](implicit ev: A <:< (K,V)): mutable.Map[K,V] = {
      val m = mutable.Map.empty[K,V]
      t.foreach(m += _)
      m
    }
  }

  /**
   * Returns the objects reached through reference and reference-set members of the persistable
   * inputs, followed transitively, that the internal state holds as INSTANTIATED and persistable;
   * the inputs themselves are excluded. Example: A references B, and B's set holds C and A. Pass
   * one yields B, pass two yields C (A is already collected), and pass three yields nothing, so
   * the result is {B, C}.
   */
  def determineToBeAutoCommittedObjects(context: Context, objects: List[IDravivoObject]): Set[IDravivoObject] = {
    def collect(objectsToInvestigate : List[IDravivoObject], collectedObjects : Set[IDravivoObject])(context : Context) : Set[IDravivoObject] = {
      implicit val sudoContext = context.createSudoClone

      def collectAutoCommittingRef(mxId : IDravivoIdentifier) : Option[IDravivoObject] =
        // Option absorbs a null reference value. Skipping already-collected objects is what stops
        // the recursion on cyclic references.
        Option(mxId) flatMap retrieveFromState filter (!collectedObjects.contains(_))

      def retrieveFromState(id : IDravivoIdentifier) : Option[IDravivoObject] =
        context.internalState.retrieve(id) filter { obj => obj.getState == IDravivoObject.ObjectState.INSTANTIATED && obj.getMetaObject.isPersistable }

      val autoCommittingObjs : List[IDravivoObject] = objectsToInvestigate.toStream flatMap
        (_.getMembers(sudoContext).values().asScala) flatMap {
        case dravivoObjectReference : DravivoObjectReference => collectAutoCommittingRef(dravivoObjectReference.getValue(sudoContext))
        case dravivoObjectReferenceSet : DravivoObjectReferenceSet => dravivoObjectReferenceSet.getValue(sudoContext).asScala flatMap collectAutoCommittingRef
        case _ => None
      } toList

      if (autoCommittingObjs isEmpty)
        collectedObjects
      else
        collect(autoCommittingObjs, collectedObjects ++ autoCommittingObjs)(context)

    }

    val objectList = objects.filter(_.getMetaObject.isPersistable)
    // Seeding the collected set with the inputs keeps them from being rediscovered through
    // back-references, and subtracting them afterwards leaves only the reachable objects.
    collect(objectList, objectList.toSet)(context) -- objectList
  }

  def constructAutoCommitEntries(context: Context, component: LocalComponent, autoCommittedObjects: List[IDravivoObject]): List[IDravivoObject] = {
    // System sessions get no entries. Otherwise each object gets one new System.AutoCommitEntry,
    // tagged with the session id as a string and the object id as a Long.
    if (context.getSession.isSystemSession) {
      List.empty
    } else {
      val sudoContext = context.createSudoClone
      autoCommittedObjects.map { autoCommittedObject =>
        val autoCommitEntry = component.core.instantiate(sudoContext, "System.AutoCommitEntry")
        autoCommitEntry.setValue(sudoContext, "SessionId", context.getSession.getId.toString)
        autoCommitEntry.setValue(sudoContext, "ObjectId", autoCommittedObject.getId.toLong)
        autoCommitEntry
      }
    }
  }

  def isAutoCommitEntry(entity: String): Boolean = {
    entity == "System.AutoCommitEntry"
  }

  def loadAutoCommittedObjects(core: ICore, context: IContext, sessionId: UUID): List[IDravivoObject] = {
    val sudoContext = context.createSudoClone
    val autoCommitEntries: List[IDravivoObject] = retrieveAutoCommitEntriesFromDb(core, sudoContext, sessionId)
    // Turns every entry's ObjectId back into an identifier and fetches those objects; the result
    // lists the entries first, then the objects.
    val autoCommittedObjects = core.retrieveIdList(sudoContext, autoCommitEntries.map { entry =>
      core.createDravivoIdentifier(entry.getValue(sudoContext, "ObjectId").asInstanceOf[Long])
    } asJava) asScala

    autoCommitEntries ++ autoCommittedObjects
  }

  def loadAutoCommitEntryWrapper(context: Context): AutoCommitEntryMapper = {
    val sudoContext = context.createSudoClone
    if (context.getSession.isSystemSession) {
      // For a system session, the auto-committed objects are looked up in the Context's InternalState.
      new SystemSessionAutoCommitEntryMapper(context.internalState)
    } else {
      // Other sessions load this session's stored entries into a map keyed by the referenced
      // object's id.
      asAutoCommitEntryWrapper(sudoContext, retrieveAutoCommitEntriesFromDb(context.getSession.getComponent.core, sudoContext, context.getSession.getId))
    }
  }

  def determineAutoCommitEntriesToBeDeleted(autoCommitEntryMapper: AutoCommitEntryMapper, committedObjects: List[IDravivoObject]): List[IDravivoObject] = {
    committedObjects flatMap autoCommitEntryMapper.getAutoCommitEntry
  }

  trait AutoCommitEntryMapper {
    def isAutoCommitted(id: IDravivoIdentifier): Boolean
    def register(context: Context, obj: IDravivoObject): Unit
    private[AutoCommitUtil] def getAutoCommitEntry(obj:IDravivoObject): Option[IDravivoObject]
  }

  val emptyAutoCommitEntryWrapper = new AutoCommitEntryMapper {
    override def isAutoCommitted(id: IDravivoIdentifier): Boolean = {
      false
    }

    override def register(context: Context, obj: IDravivoObject): Unit = {
      throw new DravivoRuntimeException("Registration of new auto-committed objects not supported here.")
    }

    override private[AutoCommitUtil] def getAutoCommitEntry(obj:IDravivoObject): Option[IDravivoObject] = None
  }

  // INTERNAL ============================================================================================

  private def asAutoCommitEntryWrapper(context: Context, autoCommitEntries: List[IDravivoObject]): AutoCommitEntryMapper = {
    new MapBasedAutoCommitEntryMapper(autoCommitEntries.map{autoCommitEntry =>
      (context.getSession.getComponent.core.createDravivoIdentifier(autoCommitEntry.getValue(context, "ObjectId").asInstanceOf[Long]),Some(autoCommitEntry))
    } toMutableMap)
  }

  /**
   * Keys are the ids counted as auto-committed. A value is None when a registered object had no
   * entry in the internal state, and the key still makes isAutoCommitted true.
   */
  private class MapBasedAutoCommitEntryMapper(lookup: mutable.Map[IDravivoIdentifier,Option[IDravivoObject]]) extends AutoCommitEntryMapper {
    // Returns true if this object is registered as an auto-committed object
    override def isAutoCommitted(id: IDravivoIdentifier): Boolean = {
      lookup.contains(id)
    }

    override def register(context: Context, obj: IDravivoObject): Unit = {
      // Existing keys, including entries loaded from the database, are never replaced.
      if (!lookup.contains(obj.getId)) {
        lookup += obj.getId -> context.internalState.findAutoCommitEntry(context,obj.getId)
      }
    }

    /**
     * Flattening merges a missing key and a None value into None.
     */
    override private[AutoCommitUtil] def getAutoCommitEntry(obj:IDravivoObject): Option[IDravivoObject] = lookup get obj.getId flatten
  }

  /**
   * Counts an object as auto-committed only when the internal state holds it in state
   * AUTOCOMMITTED; registration does nothing, and no entry is ever returned.
   */
  private class SystemSessionAutoCommitEntryMapper(state: InternalState) extends AutoCommitEntryMapper {
    override def isAutoCommitted(id: IDravivoIdentifier): Boolean = state.retrieve(id).exists(_.getState == IDravivoObject.ObjectState.AUTOCOMMITTED)
    override def register(context: Context, obj: IDravivoObject): Unit = {}
    override private[AutoCommitUtil] def getAutoCommitEntry(obj:IDravivoObject): Option[IDravivoObject] = None
  }

  private def retrieveAutoCommitEntriesFromDb(core: ICore, context: IContext, sessionId: UUID): List[IDravivoObject] = {
    (core.retrieveXPathQueryEscaped(context, "//System.AutoCommitEntry[SessionId='%s']", sessionId.toString) asScala) toList
  }

}
