/*
 * Synchronizes the client's copy of objects with the server around one request. Incoming objects
 * and member changes are checked against hashes and access rights and imported into the
 * ClientContext state, then the action runs, then finalizeState builds the OutgoingState from what
 * the state now holds. That state includes created, committed, deleted and reset ids, plus changed
 * members with fresh hashes. initializeState must run before the action and finalizeState after
 * it, and both work on the same context.state. storeChangeHashes and retrieveChangeHashes keep
 * per-session System.ChangeHash records, which strict change-hash verification checks later
 * requests against.
 */
package com.dravivo.webui.requesthandling.helpers

import java.util

import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization._
import com.dravivo.webui.requesthandling.{ClientContext, HashUtilImpl, RequestHandlingUtilImpl}
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.member._
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, SchemeManager}
import com.dravivo.basis.session.SystemSession
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject
import com.dravivo.webui.WebUIException
import com.dravivo.webui.feedback.Feedback

import scala.jdk.CollectionConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
  * Object and change synchronization
  */
trait StateHandling {

  protected val webUI: WebUI
  /**
   * These are evaluated once while the trait initializes, so webUI must already be set by then;
   * reading it earlier would fail.
   */
  private val core: InternalCore = webUI.getRuntime.getMainComponent.core
  private val schemeManager: SchemeManager = webUI.getRuntime.getMainComponent.schemeManager
  private val strictReferenceChecks: Boolean = webUI.getRuntime.getMainComponent.runtimeConfiguration.strictReferenceChecks
  private val isStrictChangeHashVerificationEnabled: Boolean = webUI.getRuntime.getConfiguration.isStrictChangeHashVerificationEnabled

  /**
    * Adds the incoming objects and changes to the state and calls the action.
    *
    * When the action has been executed, it returns the action result and an outgoing state that contains all changes
    * since the incoming changes, and objects referenced by either the incoming objects/changes or the outgoing changes.
    * Objects in the state are optionally hashed using the given context.
    */
  protected def withState[R](jsonRequest: JSONObject, context: ClientContext)
                            (action: => R): (R, OutgoingState) = {
    // A missing "objects" array yields no objects, while any array element that is not a JSON
    // object throws a ClassCastException.
    val incomingObjects = Option(jsonRequest.optJSONArray("objects")).toSeq.flatMap(_.asScala.map(_.asInstanceOf[JSONObject])).map(IncomingObject.parse)
    // A missing "changes" object yields no changes, so a request without state runs the action on
    // an empty import.
    val incomingChanges = Option(jsonRequest.optJSONObject("changes")).toSeq.flatMap(IncomingChange.parse)
    withState(incomingObjects, incomingChanges, context)(action)
  }

  /**
    * Adds the incoming objects and changes to the state and calls the action.
    *
    * When the action has been executed, it returns the action result and an outgoing state that contains all changes
    * since the incoming changes, and objects referenced by either the incoming objects/changes or the outgoing changes.
    * Objects in the state are optionally hashed using the given context.
    */
  protected def withState[R](incomingObjects: Seq[IncomingObject], incomingChanges: Seq[IncomingChange],
                             context: ClientContext)
                            (action: => R): (R, OutgoingState) = {
    // The ids of data validations recorded before the action are captured here, so finalizeState
    // can tell them apart from validations the action adds.
    val unchangedIds = initializeState(context, incomingObjects, incomingChanges)
    // The by-name action is evaluated only now, after the incoming state has been imported.
    val actionResult = action
    val state = finalizeState(context, incomingObjects, incomingChanges, unchangedIds)
    (actionResult, state)
  }

  /**
    * Adds the incoming objects and changes to the state and calls the action.
    *
    * Returns a future with the action result and an outgoing state that contains all changes
    * since the incoming changes, and objects referenced by either the incoming objects/changes or the outgoing changes.
    * Objects in the state are optionally hashed using the given context.
    */
  protected def withStateAsync[R](incomingObjects: Seq[IncomingObject], incomingChanges: Seq[IncomingChange],
                                  context: ClientContext)
                                 (action: => Future[R]): Future[(R, OutgoingState)] = {
    val unchangedIds = initializeState(context, incomingObjects, incomingChanges)
    // finalizeState runs only when the future succeeds, and it runs on the global execution
    // context; a failed action future skips it and propagates the failure.
    action.map { actionResult =>
      val state = finalizeState(context, incomingObjects, incomingChanges, unchangedIds)
      (actionResult, state)
    }(ExecutionContext.Implicits.global)
  }

  /**
   * Stores one System.ChangeHash per (object id, member name) for the session and returns the
   * committed records. For resetChanges Map(5 -> Set("Name")), the stored hash of object 5's
   * "Name" is deleted while its "Age" hash is kept.
   */
  protected def storeChangeHashes(context: ClientContext, resetChanges: Map[Long, Set[String]],
                                  changes: Seq[OutgoingChange]): util.List[IDravivoObject] = {
    val sudoContext = context.createSudoClone
    val sessionId = context.getSession.getDravivoObject.getId

    val changeIds = changes.map(c => c.id.toLong).toSet
    val resetIds = resetChanges.keys.toSet
    // Both reset and outgoing ids are fetched, because resets need their records deleted and
    // outgoing changes may update existing records.
    val retrieveIds = resetIds ++ changeIds
    val changeHashes = retrieveChangeHashes(sudoContext, retrieveIds.toSeq)

    // Hashes of members that were reset are removed, the others are kept and updated
    val (hashObjectsToRemove, hashObjectsToRetain) = changeHashes partition { changeHash =>
      // A record is removed only if its object id was reset and its attribute is one of that
      // object's reset members.
      resetIds.find(_ == changeHash.getValue[Long](sudoContext, "ObjectId")) match {
        case Some(id) => resetChanges(id).contains(changeHash.getValue[String](sudoContext, "Attribute"))
        case None => false
      }
    }
    // Stale hashes are deleted before new ones are written so a reset member is not validated
    // against its old hash.
    core.delete(sudoContext, hashObjectsToRemove: _*)

    val updatedHashObjects = changes flatMap { objectChanges =>
      // These are the retained records for this object only, searched below by attribute name.
      val hashObjects = hashObjectsToRetain.filter(h => h.getValue[Long](sudoContext, "ObjectId") == objectChanges.id.toLong)

      // Members without a hash carry no record; only hashed members are stored.
      objectChanges.members.filter(_.hash.nonEmpty) map { memberChange =>
        val member = memberChange.member
        val memberName = member.getName
        val hash = memberChange.hash.get

        hashObjects.find(h => h.getValue[String](sudoContext, "Attribute") == memberName) match {
          case Some(hashObject) =>
            // An existing record for the member is overwritten with the new hash rather than
            // duplicated.
            core.change(sudoContext, hashObject, Map("Hash" -> hash).asJava)
            hashObject

          case None =>
            // A new record is tied to the current session so retrieveChangeHashes, which filters
            // by session, finds it again.
            val newHashObject = core.instantiate(sudoContext, "System.ChangeHash")
            newHashObject.setValue(sudoContext, "ObjectId", objectChanges.id.toLong.asInstanceOf[java.lang.Long])
            newHashObject.setValue(sudoContext, "Attribute", memberName)
            newHashObject.setValue(sudoContext, "Hash", hash)
            newHashObject.setValue(sudoContext, "System.ChangeHash_Session", sessionId)
            newHashObject
        }
      }
    }

    // Updated and newly created records are committed together in the sudo context.
    core.commit(sudoContext, updatedHashObjects.toList.asJava)
  }

  private def initializeState(context: ClientContext, incomingObjects: Seq[IncomingObject],
                              incomingChanges: Seq[IncomingChange]): Seq[Long] = {
    // Objects are imported before changes, so changes to incoming objects are found in the state
    // instead of the database.
    addObjectsToState(context, incomingObjects)
    addChangesToState(context, incomingChanges)
    RequestHandlingUtilImpl.logStateStatistics(webUI, context)
    // The guids of the validation entries present right after import become the unchangedIds
    // passed to finalizeState.
    context.getDataValidationList.asScala.map(_.guid: Long).toSeq
  }

  private def addObjectsToState(context: ClientContext, objects: Seq[IncomingObject]) {
    // We use a sudo context (clone) while unhashing the objects. This is required because
    // we accept changed made by users to non-persistable objects that not necessarily have
    // appropriate access to the attrs/assocs being modified
    val sudoContext = context.createSudoClone
    val mxObjects = objects map { o =>
      // A hashed object is rebuilt as sudo and trusted only after the hash check below. An
      // unhashed one is allowed only for non-persistable types and is built with the user's
      // rights.
      val c = if (o.hash.nonEmpty) sudoContext else {
        if (schemeManager.getMetaObject(o.objectType).isPersistable) {
          throw new WebUIException("Attempt to illegally add an object to the state with id '" + o.id + "'")
        }
        context
      }
      IncomingObject.toDravivoObject(core, schemeManager, c, o)
    }
    // Verify the object hashes and that every passed member is readable by the user
    mxObjects.zip(objects) foreach { case (obj, IncomingObject(_, _, hash, members)) =>
      // verifyHash returns a Try, and .get turns a failed verification into an exception that
      // aborts the request.
      hash.foreach(_ => HashUtilImpl.verifyHash(context, obj, hash).get)
      members.keys.foreach { memberName =>
        // The member is looked up as sudo but read access is checked with the user's context; any
        // unreadable member rejects the whole object.
        if (!obj.getMember(sudoContext, memberName).hasReadAccess(context)) {
          throw new WebUIException(RequestHandlingUtilImpl.wrongObjectMessage(obj,
            "Object contains invalid attribute " + memberName + "."))
        }
      }
    }
    // Objects are imported only after every object passed verification.
    context.importState(mxObjects.toList)
  }

  private def addChangesToState(context: ClientContext, changes: Seq[IncomingChange]) {
    val sudoContext = context.createSudoClone
    // With strict reference checks, objects are retrieved with the user's rights; otherwise they
    // are retrieved as sudo.
    val retrieveContext = if (strictReferenceChecks) context else sudoContext

    val changeIds = changes.map(_.id)
    // Stored hashes are only loaded when strict verification is on; otherwise the list stays empty
    // and is never consulted.
    val changeHashes = if (isStrictChangeHashVerificationEnabled) retrieveChangeHashes(sudoContext, changeIds) else Nil

    // Ids not already in the state are loaded from the database and imported, so later lookups
    // find them in the state.
    val mxObjects = context.state.retrieveFromStateOrElse(retrieveContext, changeIds, { ids =>
      val retrievedObjects = StateHandling.retrieveFromDatabase(core, retrieveContext, ids).toList
      retrieveContext.importState(retrievedObjects)
      retrievedObjects
    })

    mxObjects foreach { obj =>
      // The first change with this id is used; if the same id appears twice, the later entry's
      // members are ignored.
      val IncomingChange(_, members) = changes.find(_.id == obj.getId.toLong).get

      members foreach { case (memberName, memberChange) =>
        val member = obj.getMember(sudoContext, memberName)
        // Either read or write access suffices to submit a change for the member.
        if (!member.hasReadAccess(context) && !member.hasWriteAccess(context)) {
          throw new WebUIException(RequestHandlingUtilImpl.wrongChangeMessage(obj, memberName,
            "No read access for changed member."))
        }
        // Members the user cannot write may only carry values the server has hashed before
        if (!member.hasWriteAccess(context)) {
          // A member without write access may only be set to a value whose hash the server
          // produced, and strict mode also requires a stored per-session record.
          HashUtilImpl.verifyHash(context, obj, memberName, memberChange).get
          if (isStrictChangeHashVerificationEnabled) {
            verifyChangeHash(sudoContext, changeHashes, obj, memberName, memberChange).get
          }
        }
        // Without strict reference checks all changes are applied as sudo, so user-role
        // assignments are checked separately for accessibility.
        if (!strictReferenceChecks) {
          checkInaccessibleUserRoles(context, memberName, memberChange)
        }
      }

      // A change with no value is passed to the core as null.
      def changesAsMap(m: Map[String, MemberChange]) = m.view.mapValues(_.value.orNull).toMap.asJava

      try {
        if (strictReferenceChecks) {
          // Hashed changes were verified above and are applied as sudo, the others with the user's rights
          val (sudoChanges, userChanges) = members.partition {
            case (_, _: HashedMemberChange) => true
            case (_, _: UnhashedMemberChange) => false
          }
          if (sudoChanges.nonEmpty) core.change(sudoContext, obj, changesAsMap(sudoChanges))
          if (userChanges.nonEmpty) core.change(context, obj, changesAsMap(userChanges), true)
        } else {
          core.change(sudoContext, obj, changesAsMap(members))
        }
      } catch {
        // Failures that carry validation info become data validations on the context; any other
        // error is rethrown.
        case NonFatal(e) =>
          val validation = RequestHandlingUtilImpl.findValidationInfo(e)
          context.addDataValidation(validation.getOrElse(throw e))
      }
    }
  }

  private def checkInaccessibleUserRoles(context: ClientContext, memberName: String, memberChange: MemberChange): Unit = {
    memberChange match {
      // Only unhashed changes to "System.UserRoles" are checked; hashed values were already
      // verified.
      case UnhashedMemberChange(changeValue) if memberName == "System.UserRoles" =>
        changeValue match {
          case Some(value) =>
            // The value is a comma-separated list of ids; for "12,,null,34" only 12 and 34 are
            // kept.
            val guids = for (guid <- value.split(",") if guid.nonEmpty && guid != "null")
              yield DravivoIdentifier.of(guid, webUI.getRuntime.getMainComponent.schemeManager)
            // Retrieval uses the user's context, so any role the user cannot access is missing
            // from the result.
            val filteredRoles = core.retrieveIdList(context, guids.toList.map(id => id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).asJava)
            val missingGuids = guids.map(_.toLong).toSet.diff(filteredRoles.asScala.map(_.getId.toLong).toSet)
            if (missingGuids.nonEmpty) {
              throw new WebUIException("Not all user roles passed in the request are accessible (Ids: " +
                missingGuids.mkString(",") + ")")
            }
          case None =>
        }
      case _ =>
    }
  }

  private def verifyChangeHash(sudoContext: IContext, changeHashes: Seq[IDravivoObject], obj: IDravivoObject,
                               memberName: String, memberChange: MemberChange): Try[Unit] = {
    memberChange match {
      // A hashed change passes if any loaded record has the same hash and attribute name.
      case HashedMemberChange(_, hash) =>
        changeHashes.find { changeHash =>
          changeHash.getValue[String](sudoContext, "Hash") == hash &&
            changeHash.getValue[String](sudoContext, "Attribute") == memberName
        } match {
          case None => Failure(new WebUIException(RequestHandlingUtilImpl.wrongChangeMessage(obj, memberName, "Hash is invalid!")))
          case Some(_) => Success(())
        }
      // Unhashed changes have no stored hash to compare and always pass.
      case _ => Success(())
    }
  }

  private def finalizeState(context: ClientContext, incomingObjects: Seq[IncomingObject],
                            incomingChanges: Seq[IncomingChange], unchangedIds: Seq[Long]): OutgoingState = {
    val state = context.state

    // Ids whose entity's metadata the user cannot access are dropped from every outgoing list.
    def isIdAccessible(id: Long): Boolean = schemeManager.getMetaObject(id).hasMetaDataAccess(context)

    def isPersistable(id: Long) = schemeManager.getMetaObject(id).isPersistable

    // Only created objects of persistable types are reported as new persistable ids.
    val newPersistableIds = state.getCreatedStateIds.filter(isIdAccessible).filter(id => isPersistable(id))
    val idsIrrelevantToClient = state.calculateIdsIrrelevantToClient
    val deletedIds = state.getDeletedIds.filter(isIdAccessible)
    // Committed ids are reported unless the state marks them irrelevant to the client.
    val committedIdsExceptEvicted = state.getCommittedIds.filter(id => !idsIrrelevantToClient.contains(id) && isIdAccessible(id))

    val (objectsToReturn, committedObjectsOmitted) = getObjectsToReturn(context, incomingObjects, incomingChanges, idsIrrelevantToClient)
    // Objects that appear both as objects to return and as result objects are sent once.
    val stateObjectsToSend = (objectsToReturn ++ context.state.getResultObjects).distinct

    val accessibleStateObjects = state.allObjects.filter(obj => isIdAccessible(obj.getId.toLong))
    val changes = determineAddedChanges(context, accessibleStateObjects, incomingChanges)
    // Resets are not reported for deleted objects or for ids captured before the action, unless
    // those ids were rolled back.
    val idsToIgnoreResetsFor = deletedIds.toSet ++ (unchangedIds.toSet -- state.getRollbackedIds)
    val resetChanges = determineResetChanges(context, accessibleStateObjects, incomingChanges, idsToIgnoreResetsFor)

    OutgoingState(stateObjectsToSend, changes, newPersistableIds, committedIdsExceptEvicted,
      committedObjectsOmitted, deletedIds, resetChanges)
  }

  private def getObjectsToReturn(context: ClientContext, incomingObjects: Seq[IncomingObject],
                                 incomingChanges: Seq[IncomingChange],
                                 idsUnknownToClient: Set[Long]): (Seq[IDravivoObject], Boolean) = {
    val state = context.state

    // Feedback entries can ask for specific objects to be pushed back to the client.
    val idsRequestedToBePushed = context.feedbackList
      .flatMap(fb => fb.asInstanceOf[Feedback].getObjectIdsToSendBack.asScala)
      .map(_.toLong)
      .toSet

    // These are persistable objects with changed members that the client did not send, so the
    // client would not otherwise learn of them.
    val idsOfChangedObjectsUnknownToClient = state.allObjects
      .filter(obj => !obj.getChangedMembers(context).isEmpty && obj.getMetaObject.isPersistable)
      .map(_.getId.toLong)
      .filterNot(id => incomingChanges.exists(_.id == id) || incomingObjects.exists(_.id == id))

    val createdStateIds = state.getCreatedStateIds
    val committedIds = state.getCommittedIds.filterNot(idsUnknownToClient.contains)
    val committedObjects = state.retrieveFromStateOrElse(context, committedIds,
      ids => StateHandling.retrieveFromDatabase(core, context, ids))

    // Committed persistable objects are left out when there are too many of them
    val committedNPEObjects = committedObjects.filter(!_.getMetaObject.isPersistable)
    // With a threshold of 100 and 120 committed objects of which 5 are non-persistable, 115 ≥ 100,
    // so only the 5 are sent and the flag is true.
    val omitCommittedPEObjects = committedObjects.length - committedNPEObjects.length >=
      webUI.getConfiguration.committedObjectsThreshold
    val committedObjectsToSend = if (omitCommittedPEObjects) committedNPEObjects else committedObjects

    // The diff removes ids already present among the committed objects, so no object is retrieved
    // twice.
    val otherIdsToSend = (createdStateIds ++
      state.getUpdatedIds.map(_.toLong).filterNot(idsUnknownToClient.contains) ++
      idsRequestedToBePushed ++
      idsOfChangedObjectsUnknownToClient).distinct.diff(committedObjectsToSend.map(_.getId.toLong))

    // Objects whose metadata the user cannot access are filtered out last, after all sources are
    // merged.
    val objectsToSend = (committedObjectsToSend ++ state.retrieveFromStateOrElse(context, otherIdsToSend,
      ids => StateHandling.retrieveFromDatabase(core, context, ids)))
      .filter(_.getMetaObject.hasMetaDataAccess(context))

    (objectsToSend, omitCommittedPEObjects)
  }

  private def determineAddedChanges(context: ClientContext, changedObjects: Seq[IDravivoObject],
                                    incomingChanges: Seq[IncomingChange]): Seq[OutgoingChange] = {
    // Write access counts as unconditional only when an entity access rule without an XPath
    // constraint grants it.
    def hasUnconditionalWriteAccess(mxObject: IDravivoObject, memberName: String): Boolean = {
      val entityAccessesWithoutXPath = mxObject.getMetaObject.getMetaObjectAccessesWithoutXPath(context)
      entityAccessesWithoutXPath.asScala.exists(_.getWriteAccessMembers.contains(memberName))
    }

    def isReference(m: IDravivoObjectMember[_]): Boolean =
      m.isInstanceOf[DravivoObjectReferenceImpl] || m.isInstanceOf[DravivoObjectReferenceSetImpl]

    for {
      mxObject <- changedObjects
      incomingChange = incomingChanges.find(_.id == mxObject.getId.toLong)
      members = mxObject.getChangedMembers(context).asScala.map { member =>
        // Hashing protects values the client cannot freely write; in strict mode references are
        // always hashed too.
        val shouldHash =
          if (strictReferenceChecks) isReference(member) || !hasUnconditionalWriteAccess(mxObject, member.getName)
          else !hasUnconditionalWriteAccess(mxObject, member.getName)

        val incomingMemberChange = incomingChange
          .flatMap(_.members.find { case (name, _) => name == member.getName })
          .map { case (_, change) => change }
        val memberChangeValue = incomingMemberChange.map(_.value)
        val isUnhashedMemberChange = incomingMemberChange.exists {
          case _: UnhashedMemberChange => true
          case _ => false
        }

        // The converted value is what is sent, while valueForHash is the form that is compared and
        // hashed.
        val value = ValueConverter.convertChangedMemberValue(webUI.getDecimalMathContext, context, member)
        val valueForHash = ValueConverter.toHashableValue(value)
        // Values the client already sent are not sent back
        val hasChangedValue = !memberChangeValue.contains(valueForHash)
        val newValue = Option.when(hasChangedValue)(value)

        // A hash is also refreshed without a new value when a non-persistable object got an
        // unhashed change, so the client holds a hash for a value it set itself.
        val shouldCreateNewHash = shouldHash && (newValue.nonEmpty ||
          newValue.isEmpty && !mxObject.getMetaObject.isPersistable && isUnhashedMemberChange)

        if (shouldCreateNewHash) {
          val hash = HashUtilImpl.calculateHash(context, mxObject.getId, member.getName, valueForHash)
          if (newValue.nonEmpty) OutgoingValueUpdate(member, newValue, Some(hash))
          else OutgoingHashUpdate(member, Some(hash))
        } else {
          OutgoingValueUpdate(member, newValue, None)
        }
      }.toSeq
      // Objects whose changed members list is empty produce no outgoing change.
      if members.nonEmpty
    } yield OutgoingChange(mxObject.getId, members)
  }

  private def determineResetChanges(context: ClientContext, changedObjects: Seq[IDravivoObject],
                                    incomingChanges: Seq[IncomingChange],
                                    idsToIgnoreResetsFor: Set[Long]): Map[Long, Set[String]] = {
    (for {
      IncomingChange(id, members) <- incomingChanges
      if !idsToIgnoreResetsFor.contains(id)
      // Incoming changed members that are no longer changed in the state have been reset
      resets <- changedObjects.find(_.getId.toLong == id).map { obj =>
        val changedAttributes = obj.getChangedMembers(context).asScala.map(_.getName)
        val diff = members.keys.toSet -- changedAttributes.toSet
        if (diff.nonEmpty) Some(diff) else None
      }.getOrElse(Some(members.keys.toSet))
    } yield id -> resets).toMap
  }

  private def retrieveChangeHashes(sudoContext: IContext, objectIds: Seq[Long]): Seq[IDravivoObject] = {
    // Change hashes are session-bound, so they must be read with a sudo context of a real user
    // session.
    assert(sudoContext.isSudo)
    assert(!sudoContext.getSession.isInstanceOf[SystemSession])

    val sessionId = sudoContext.getSession.getDravivoObject.getId
    // $sessionId and $objectIds are query variables set below, not Scala interpolation.
    val queryString = "//System.ChangeHash[System.ChangeHash_Session=$sessionId and ObjectId=$objectIds]"

    // Query in chunks to keep the number of ids per query bounded
    objectIds.grouped(1000).toList.flatMap { objectIdsChunk =>
      core.createXPathQuery(queryString)
        .setVariable("sessionId", sessionId)
        .setVariable("objectIds", objectIdsChunk.toList.asJava)
        .execute(sudoContext)
        .asScala
    }
  }

}

object StateHandling {
  /**
   * Retrieves the objects for the given ids with the given context's rights; callers use it for
   * ids not already in the state.
   */
  private[helpers] def retrieveFromDatabase(core: ICore, context: IContext, ids: Seq[Long]): Seq[IDravivoObject] =
    core.retrieveIdList(context, ids.map(core.createDravivoIdentifier(_): com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).asJava).asScala.toSeq
}
