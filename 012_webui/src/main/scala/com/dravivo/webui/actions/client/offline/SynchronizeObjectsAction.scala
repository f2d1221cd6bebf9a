/*
 * Applies an offline client's batch of object changes and deletes to the server, then reports
 * every per-object failure and replies with either the synced objects or file change dates.
 * handleRequest drives a fixed pipeline. It keeps only operations whose sync history entry could
 * be created, drops dangling changes, clears association values that hold offline guids,
 * instantiates objects for reserved created guids, applies and commits the changes, moves file
 * documents and processes deletes. The lazily built system and sudo contexts are shared by all
 * requests on one instance. The sudo context handles history entries and created-guid records,
 * while user data goes through the request's ClientContext.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.actions.client.offline.internal._
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{DravivoObjectConverter, XASJsonProtocol}
import com.dravivo.webui.requesthandling.ClientContext
import spray.json.{DeserializationException, JsArray, JsObject, enrichAny}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The collaborators default to the Impl objects; other instances change how changes are applied
 * and committed, how created guids are stored and how dangling references are detected.
 */
class SynchronizeObjectsAction(val webUI: WebUI,
                               val synchronizeUtil: SynchronizeUtil = SynchronizeUtilImpl,
                               val createdGuidsManager: CreatedGuidsManager = CreatedGuidsManagerImpl,
                               val danglingReferencesChecker: DanglingReferencesChecker = DanglingReferencesCheckerImpl)
  extends OfflineClientAction(true) with OfflineRequestParsers {

  import SynchronizationHistoryManager._
  import XASJsonProtocol._

  private lazy val systemContext = core.createSystemContext()
  /**
   * Created once per action instance; used for sync-history entries, created-guid lookups and
   * removal of created-guid records, never for the user's own changes.
   */
  private lazy val sudoContext = systemContext.createSudoClone()
  private lazy val logger = webUI.getLogger(OfflineConstants.LOGGER_NODE_NAME)

  override protected def handleRequest(context: ClientContext, requestJson: JsObject): JsObject = {

    // A request that does not parse to Some ends in the DeserializationException below.
    requestJson.convertTo[Option[SynchronizeObjectsRequest]].map { request =>
      import request._

      val allGuids = changes.map(_.id)
      // Example: changes A (syncId s1) and B (s2); if createEntry succeeds for s1 but not s2,
      // guidsToSync is [A] and alreadySyncedGuids becomes [B], so B is neither applied nor
      // committed.
      val guidsToSync = filterOutRecurringSyncOperations(changes.map(c => c.id -> c.syncId).toMap)
      val incompatibleChanges = filterOutRecurringIncompatibleObjectsSyncOperations(request.incompatibleChanges)
      val alreadySyncedGuids = allGuids.diff(guidsToSync)

      // Guids to sync that have a created-guid record are treated as new objects and instantiated
      // with that id; the record objects are kept so they can be removed at the end.
      val (createdGuids, createdGuidObjects) = getCreatedGuids(guidsToSync)

      // The checker sees all changes, including already-synced ones, so the next two lines keep
      // only first-time results.
      val (changesWithoutDangling, danglingFailures) = danglingReferencesChecker.filterOutDanglingObjects(
        changes, request.failedChanges, core.getMetaObject, isNewGuid, synchronizeUtil.isOfflineGuid)
      val firstTimeChangesWithoutDangling = changesWithoutDangling.filter(c => guidsToSync.contains(c.id))
      val firstTimeDanglingFailures = danglingFailures.filter(f => guidsToSync.contains(f.id))

      val (changesForNewObjects, changesForExistingObjects) =
        // Offline references are cleared before partitioning, so new and existing objects both get
        // the cleaned member values.
        clearReferencesToOfflineGuids(firstTimeChangesWithoutDangling).partition(c => createdGuids.contains(c.id))

      // Each instantiation runs in its own Try, so one failing id does not stop the others; an
      // Exception is kept whole, any other Throwable only by its message.
      val instantiationFailures = changesForNewObjects.map(_.id)
        .map(id => (id, Try(core.instantiateWithId(context, id))))
        .flatMap { case (id, result) => result.failed.toOption.map {
          case e: Exception => RuntimeObjectSyncErrorException(id, e)
          case t => RuntimeObjectSyncErrorMessage(id, t.getMessage)
        }
      }

      val changesForInstantiatedObjects = changesForNewObjects
        .filterNot(c => instantiationFailures.exists(f => f.id == c.id))
      val changesFailures = synchronizeUtil.addChangesToState(
        core, context, changesForExistingObjects ++ changesForInstantiatedObjects)
      // Ids whose instantiation or change application failed, plus already-synced ids, are removed
      // from the file mapping below.
      val guidsToExclude = changesFailures.map(_.id) ++ instantiationFailures.map(_.id) ++ alreadySyncedGuids

      val failedChanges = request.failedChanges ++ incompatibleChanges.collect { case change: OfflineObjectIncomingChange => change }
      val fileGuidMappingForValidObjects = getFileGuidMappingForValidObjects(
        tempFileGuidMapping, failedChanges, guidsToExclude.toSeq)

      // File object ids are left out here because moveFileDocuments handles them.
      val idsToCommitExceptFiles = firstTimeChangesWithoutDangling.map(_.id).toSet --
        changesFailures.map(_.id) -- alreadySyncedGuids -- fileGuidMappingForValidObjects.values

      val moveFailures = synchronizeUtil.moveFileDocuments(core, context, fileGuidMappingForValidObjects)
      val commitFailures = synchronizeUtil.commit(
        core, context, idsToCommitExceptFiles, webUI.getConfiguration.deleteAutoCommittedObjectsAfterSync)

      // Deletes run after the commit of changed objects.
      handleDeletes(context, deletes, guidsToDeleteWithNonExistedEntities)

      val offlineInstantiationFailures = request.failedChanges.map(f =>
        OfflineObjectSyncErrorMessage(f.id, "Failed to instantiate"))
      val incompatibleChangesFailures = incompatibleChanges.map(change =>
        OfflineObjectSyncErrorMessage(change.id, s"Invalid object metadata caused by a domain model change or restricted access for '${change.objectType}'"))
      // All failure kinds are reported in one pass, matched against every incoming change
      // including the incompatible ones.
      handleFailures(context, offlineInstantiationFailures
        ++ incompatibleChangesFailures
        ++ instantiationFailures ++ changesFailures
        ++ moveFailures ++ commitFailures ++ firstTimeDanglingFailures,
        request.changes ++ request.failedChanges ++ incompatibleChanges, request.tempFileGuidMapping)
      synchronizeUtil.checkUnsupportedInstructions(context, logger)

      // Created-guid records stay only for ids whose instantiation failed.
      deleteCreatedGuids(createdGuidObjects, instantiationFailures)
      if (returnObjects) {
        // New (uncommitted) objects among the retrieved ones are not returned.
        val guidsToRetrieve = (allGuids ++ extraGuids).toSet
        val retrievedObjectsJsons = core
          .retrieveIdList(context, guidsToRetrieve.toList.asJava).asScala
          .filter(!_.isNew).map(DravivoObjectConverter.convert(webUI.getDecimalMathContext, context, _))

        JsObject("objects" -> JsArray(retrievedObjectsJsons.toVector))
      } else {
        // Only file objects whose move did not fail get a changed date.
        val successfullySyncedFileObjsIds = fileGuidMappingForValidObjects.values.toSet[IDravivoIdentifier] -- moveFailures.map(_.id)
        JsObject("fileChangedDates" -> synchronizeUtil.getFileChangedDates(
          core, context, successfullySyncedFileObjsIds).toJson)
      }
    }.getOrElse {
      throw DeserializationException("Invalid request")
    }
  }

  /**
   * Removes, under the sudo context, each created-guid record whose guid has no entry in
   * syncFailures; nothing is deleted when all have failures.
   */
  private def deleteCreatedGuids(createdGuidsObjects: Iterable[IDravivoObject], syncFailures: Iterable[RuntimeObjectSyncFailure]) {
    val createdGuidsToRemove = createdGuidsObjects
      .filter(obj => !syncFailures.exists(_.id == createdGuidsManager.getGuidFromCreatedGuidObject(
        webUI.getRuntime.getMainComponent, sudoContext, obj)))

    if (createdGuidsToRemove.nonEmpty) {
      clearCreatedGuids(createdGuidsToRemove)
    }
  }

  private def clearCreatedGuids(objs: Iterable[IDravivoObject]) {
    core.delete(sudoContext, objs.toSeq.asJava)
  }

  /**
   * For each change, a member that names a child or parent association and holds an offline guid
   * is set to None and logged; e.g. ("owner", Some(offlineGuid)) becomes ("owner", None), other
   * members pass through unchanged.
   */
  private def clearReferencesToOfflineGuids(changes: Iterable[RuntimeObjectIncomingChange]): Iterable[RuntimeObjectIncomingChange] = {
    changes.map { change =>
      val meta = core.getMetaObject(change.id.getObjectType)
      val metaAssociations = meta.getMetaAssociationsChild.asScala ++ meta.getMetaAssociationsParent.asScala

      val remappedMembers = change.members.map { case (member, value) =>
        if (metaAssociations.exists(_.getName == member) && value.isDefined && synchronizeUtil.isOfflineGuid(value.get)) {
          logClearedOfflineReference(change, member, value.get)
          member -> None
        } else
          member -> value
      }

      RuntimeObjectIncomingChange(change.id, change.syncId, remappedMembers)
    }
  }

  private def logClearedOfflineReference(change: RuntimeObjectIncomingChange, member: String, value: String): Unit = {
    val objectId = change.id.toLong.toString
    val objectType = change.id.getObjectType
    val message = s"Object of type $objectType with guid $objectId has a reference $member set to guid $value" +
      " that points to an unknown object. The object will be committed without the reference."
    this.logger.warn(message)
  }

  /**
   * Failures are keyed by a string id: offline ones already carry it, runtime ones use the
   * identifier's long value, so both kinds match changes in one key space. For duplicate ids only
   * the first failure in the list is kept.
   */
  private def handleFailures(context: ClientContext,
                             failures: Seq[SyncFailure],
                             changes: Seq[OfflineIncomingChange],
                             fileGuidMapping: Map[IDravivoIdentifier, String]) {
    val failuresById = failures.map {
      case failure: OfflineObjectSyncErrorMessage => failure.id -> failure
      case failure: RuntimeObjectSyncFailure => failure.id.toLong.toString -> failure
    }.groupBy(t => t._1).map(_._2.head)

    for {
      (syncFailureId, syncFailure) <- failuresById

      // A failure with no matching change yields nothing in the for-comprehension and is not
      // handled.
      change <- changes.find {
        case offlineChange: OfflineObjectIncomingChange => offlineChange.id == syncFailureId
        case runtimeChange: RuntimeObjectIncomingChange => runtimeChange.id.toLong.toString == syncFailureId
      }

      file = synchronizeUtil.getTempFileDocument(core, context, syncFailureId, fileGuidMapping)
    } {
      synchronizeUtil.handleSynchronizationFailure(
        core, systemContext, webUI, syncFailure, change, file, context.getSession.getUserId)
    }
  }

  /**
   * Drops mappings whose object id belongs to a failed offline change, converts the rest to
   * identifiers, then drops excluded ids; e.g. {f1 -> "10", f2 -> "11"} with "11" failed and id 10
   * excluded gives an empty map.
   */
  private def getFileGuidMappingForValidObjects(tempFileGuidMapping: Map[IDravivoIdentifier, String],
                                                failedChanges: Seq[OfflineObjectIncomingChange],
                                                guidsToExclude: Seq[IDravivoIdentifier]) = {
    tempFileGuidMapping.view
      .filterNot { case (_, id) => failedChanges.exists(_.id == id) }
      .mapValues (core.createDravivoIdentifier)
      .filterNot { case (_, id) => guidsToExclude.contains(id) }
      .toMap
  }

  /**
   * Only deletes whose history entry is created are attempted; guids that only have a created-guid
   * record are never looked up or deleted.
   */
  private def handleDeletes(context: ClientContext,
                            deletes: Map[IDravivoIdentifier, String],
                            guidsToDeleteWithNonExistedEntities: Set[String]) {
    val firstTimeSyncedDeletedGuids = filterOutRecurringSyncOperations(deletes).toSet
    val (createdGuids, createdGuidObjects) = getCreatedGuids(firstTimeSyncedDeletedGuids)
    // retrieveId may return null, which Option turns into a skipped guid reported as unavailable
    // below.
    val availableObjectsToDelete = (firstTimeSyncedDeletedGuids -- createdGuids)
      .flatMap(guid => Option(core.retrieveId(context, guid)))
    val availableObjectsToDeleteGuids = availableObjectsToDelete.map(_.getId)
    val unavailableObjectsGuids = firstTimeSyncedDeletedGuids -- availableObjectsToDeleteGuids
    if (unavailableObjectsGuids.nonEmpty)
      logger.warn(s"An attempt to delete unavailable object(s) with objectIds: ${unavailableObjectsGuids.map(_.toLong.toString).mkString(", ")}")
    if (guidsToDeleteWithNonExistedEntities.nonEmpty)
      logger.error(s"Failed to delete objects of unknown entities with objectIds: ${guidsToDeleteWithNonExistedEntities.mkString(", ")}")
    val failures = synchronizeUtil.delete(core, context, availableObjectsToDelete)
    failures.map(_.id.toLong.toString).foreach(failedObjectId =>
      logger.error(s"Failed to delete object with id '$failedObjectId'")
    )
    // Created guids are never passed to delete, so their records are removed.
    deleteCreatedGuids(createdGuidObjects, failures)
  }

  /**
   * Creates a history entry for every syncId before any change is applied and returns the ids
   * whose entry creation succeeded.
   */
  private def filterOutRecurringSyncOperations(guidsSyncIdsMap: Map[IDravivoIdentifier, String]) = {
    val guidsToSync = guidsSyncIdsMap.toSeq
      .map { case (objId, syncId) => (objId, createEntry(core, sudoContext, syncId)) }
      .flatMap { case (objId, syncHistoryEntry) => if (syncHistoryEntry.isSuccess) Some(objId) else None }
    guidsToSync
  }

  /**
   * A missing list counts as empty; changes whose history entry cannot be created are dropped and
   * not reported.
   */
  private def filterOutRecurringIncompatibleObjectsSyncOperations(incompatibleObjectChanges: Option[Seq[OfflineObjectIncomingChange]]) =
    incompatibleObjectChanges.getOrElse(Seq.empty)
      .map(change => (change, createEntry(core, sudoContext, change.syncId)))
      .flatMap { case (change, syncHistoryEntry) => if (syncHistoryEntry.isSuccess) Some(change) else None}

  /**
   * Returns both the guids and their record objects, so callers can test membership and later
   * delete the records.
   */
  private def getCreatedGuids(guids: Iterable[IDravivoIdentifier]) = {
    val createdGuidObjects = createdGuidsManager.retrieveCreatedGuidObjects(core, sudoContext, guids)
    val createdGuids = createdGuidObjects
      .map(createdGuidsManager.getGuidFromCreatedGuidObject(webUI.getRuntime.getMainComponent, sudoContext, _)).toSet
    (createdGuids, createdGuidObjects)
  }

  /**
   * True when a created-guid record exists for the given string guid.
   */
  private def isNewGuid(guid: String): Boolean = createdGuidsManager.retrieveCreatedGuidObject(core, sudoContext, guid).isDefined
}
