/*
 * Finds objects that must be committed automatically because persistable objects reference them.
 * It records each one as a System.AutoCommitEntry tagged with the session id. Later it reads those
 * entries back by session, either to reload the objects or to build an administration keyed by
 * object id. Members are read and entries are created through a sudo context.
 */
package com.dravivo.basis.action.user.commithandling

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.internal.ICore
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}

import scala.collection.JavaConverters._

object AutoCommitUtil {

  def determineToBeAutoCommittedObjects(context: Context, objects: List[IDravivoObject]): Set[IDravivoObject] = {

    def retrieveFromState(id: IDravivoIdentifier): Option[IDravivoObject] = {
      // A referenced object qualifies only if it is in the runtime state, still INSTANTIATED and
      // persistable.
      context.runtimeState.retrieve(id).filter(obj => obj.getState == IDravivoObject.ObjectState.INSTANTIATED && obj.getMetaObject.isPersistable)
    }

    def collectAutoCommittingRef(mxId: IDravivoIdentifier, collectedObjects: Set[IDravivoObject]): Option[IDravivoObject] = {
      // A null identifier, such as an empty reference, yields None instead of a lookup.
      Option(mxId) flatMap {
        // Objects already collected are skipped, so reference cycles cannot make the search loop
        // forever.
        retrieveFromState(_).filter(refObject => !collectedObjects.contains(refObject))
      }
    }

    // Follows references of the given objects until no new auto-committing objects are found
    def collect(objectsToInvestigate: List[IDravivoObject], collectedObjects: Set[IDravivoObject]): Set[IDravivoObject] = {

      val sudoContext = context.createSudoClone()
      val autoCommittingObjs: List[IDravivoObject] = (for {
        obj: IDravivoObject <- objectsToInvestigate.toStream
        member <- obj.getMembers(sudoContext).values().asScala
        autoCommittingObj <- member match {
          case ref: DravivoObjectReference => collectAutoCommittingRef(ref.getValue(sudoContext), collectedObjects)
          case refSet: DravivoObjectReferenceSet => refSet
            .getValue(sudoContext)
            .asInstanceOf[java.util.List[IDravivoIdentifier]]
            .asScala
            .flatMap(mxId => collectAutoCommittingRef(mxId, collectedObjects))
          case _ => Nil
        }
      } yield autoCommittingObj).toList

      // Each round investigates only the objects found in the previous round. For example, if A
      // references B and B references C, round one finds B, round two finds C and round three
      // finds nothing.
      if (autoCommittingObjs.nonEmpty) {
        collect(autoCommittingObjs, collectedObjects ++ autoCommittingObjs)
      } else {
        collectedObjects
      }

    }

    // Non-persistable inputs are dropped, so their references are never followed.
    val objectList: List[IDravivoObject] = objects.filter(obj => obj.getMetaObject.isPersistable)
    // The starting objects seed the collected set so they are never returned as referenced
    // objects, and subtracting them leaves only the referenced ones; in the example above, [A]
    // yields {B, C}.
    collect(objectList, objectList.toSet) -- objectList

  }

  def constructAutoCommitEntries(context: Context, component: LocalComponent, autoCommittedObjects: List[IDravivoObject]): List[IDravivoObject] = {
    // An existing sudo context is reused; otherwise a sudo clone is made.
    val sudoContext = if (context.isSudo) context else context.createSudoClone()

    for {
      autoCommittedObject <- autoCommittedObjects
    } yield {
      // Each entry is only instantiated and filled in here, not committed.
      val autoCommitEntry = component.core.instantiate(sudoContext, "System.AutoCommitEntry")
      autoCommitEntry.setValue(sudoContext, "SessionId", context.getSession.getId.toString)
      autoCommitEntry.setValue(sudoContext, "ObjectId", autoCommittedObject.getId.toLong)
      autoCommitEntry
    }

  }

  def isAutoCommitEntry(entity: String): Boolean = {
    entity == "System.AutoCommitEntry"
  }

  def loadAutoCommittedObjects(core: ICore, context: IContext, sessionId: java.util.UUID): List[IDravivoObject] = {
    val sudoContext = context.createSudoClone()
    val autoCommitEntries = retrieveAutoCommitEntriesFromDb(core, sudoContext, sessionId)
    val autoCommittedObjects = core.retrieveIdList(sudoContext, autoCommitEntries.map(autoCommitEntry => core.createDravivoIdentifier(autoCommitEntry.getValue[java.lang.Long](sudoContext, "ObjectId").longValue): IDravivoIdentifier).asJava).asScala
    // Entries come first, followed by the objects they point to.
    autoCommitEntries ++ autoCommittedObjects
  }

  private def retrieveAutoCommitEntriesFromDb(core: ICore, context: IContext, sessionId: java.util.UUID): List[IDravivoObject] = {
    core.createXPathQuery("//System.AutoCommitEntry[SessionId=$entry]")
      .setVariable("entry", sessionId.toString)
      .execute(context)
      .asScala.toList
  }

  def loadAutoCommitAdministration(context: Context): AutoCommitAdministration = {
    // System sessions skip the database query and use the runtime state directly.
    if (context.getSession.isSystemSession) {
      return new SystemSessionAutoCommitAdministration(context.runtimeState)
    }
    val sudoContext = context.createSudoClone()

    val autoCommitEntries: List[IDravivoObject] = retrieveAutoCommitEntriesFromDb(context.getSession.getComponent.core, sudoContext, context.getSession.getId)
    // If several entries share an ObjectId, the map keeps the last one.
    val entryIdsWithObjects = autoCommitEntries.map { entry => entry.getValue[java.lang.Long](sudoContext, "ObjectId").longValue -> entry }
    new MapBasedAutoCommitAdministration(collection.mutable.Map(entryIdsWithObjects: _*))
  }

}
