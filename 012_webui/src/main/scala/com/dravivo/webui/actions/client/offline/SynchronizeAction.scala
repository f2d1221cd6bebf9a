/*
 * Applies an offline client's synchronization request by parsing ids, uploaded objects, uploaded
 * changes and a temporary-to-final file mapping, then loading objects and changes into the client
 * state, moving temporary file documents and committing the remaining objects. Loading, moving and
 * committing report problems as returned failure values rather than by throwing. Object load
 * failures are only logged and kept out of the commit. For changes, moves and commits, the first
 * failure per id goes to the failure handler together with its incoming change. State must be
 * loaded first, because the move and commit steps are filtered by the load failures.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.basis.action.Context
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.json.JSONObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.actions.client.ClientActionConstants
import com.dravivo.webui.actions.client.offline.internal.OfflineConstants.LOGGER_NODE_NAME
import com.dravivo.webui.actions.client.offline.internal._
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{IncomingChange, IncomingObject}
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.requesthandling._
import spray.json._

import scala.jdk.CollectionConverters._

/**
 * Acts as a function from client context and JSON request to the JSON response; the hash,
 * request-handling and synchronize helpers are constructor parameters with default
 * implementations, so they can be swapped.
 */
class SynchronizeAction(val webUI: WebUI,
                        val hashUtil: HashUtil = HashUtilImpl,
                        val requestHandlingUtil: RequestHandlingUtil = RequestHandlingUtilImpl,
                        val synchronizeUtil: SynchronizeUtil = SynchronizeUtilImpl) extends ((ClientContext, JSONObject) => JsObject) {

  private val core = webUI.getRuntime.getMainComponent.core
  private val schemeManager = webUI.getRuntime.getMainComponent.schemeManager
  /**
   * Lazy, so the system context is created on first use, which in apply happens only when a
   * synchronization failure is handled.
   */
  private lazy val systemContext: Context = core.createSystemContext
  private lazy val logger: ILogNode = webUI.getLogger(LOGGER_NODE_NAME)

  def apply(context: ClientContext, jsonRequest: JSONObject): JsObject = {
    val (ids, incomingObjects, incomingChanges, tempToFinalMap) = parseParameters(jsonRequest)

    val loadObjectStateFailures = addObjectsToState(context, incomingObjects)
    val loadChangesStateFailures = synchronizeUtil.addChangesToState(core, context, incomingChanges)
    // Example: ids {1,2,3}, mapping {9->3} and a load failure for 2 leave only 1 to commit; the
    // move 9->3 is dropped only if 3 itself failed to load.
    val loadStateFailures = loadObjectStateFailures ++ loadChangesStateFailures

    // Log statistics about the current state
    requestHandlingUtil.logStateStatistics(webUI, context)

    // Determine which files should be moved and which objects should be committed
    // The final documents are not committed here, nor are objects that could not be loaded.
    val idsToCommit = (ids -- tempToFinalMap.values.toSet).filterNot { case id => loadStateFailures.exists(_.id == id) }
    // When a final document could not be loaded, its temporary document should not be moved.
    val filteredTempToFinalMap = tempToFinalMap.filterNot { case (_, realId) => loadStateFailures.exists(_.id == realId) }

    // Move temp files
    val moveFailures = synchronizeUtil.moveFileDocuments(core, context, filteredTempToFinalMap)

    // Commit objects
    val commitFailures = synchronizeUtil.commit(core, context, idsToCommit, webUI.getConfiguration.deleteAutoCommittedObjectsAfterSync)

    // Log the objects that could not be loaded
    loadObjectStateFailures.foreach(_ match {
      case RuntimeObjectSyncErrorMessage(id, reason) => logger.error(s"Failed to synchronize object '$id' (${id.getObjectType}): $reason.")
      case RuntimeObjectSyncErrorException(id, reason) => logger.error(s"Failed to synchronize object '$id' (${id.getObjectType})", reason)
    })

    // Handle the first failure of each object for its incoming change
    (loadChangesStateFailures ++ moveFailures ++ commitFailures).groupBy(_.id).map(_._2.head).foreach {
      // groupBy keeps each group in concatenation order, so for one id a change-load failure wins
      // over a move failure, which wins over a commit failure.
      syncFailure =>
        // Failures whose id has no incoming change are skipped; the temp file lookup receives ids
        // as decimal strings of their numeric value.
        incomingChanges
          .find(_.id == syncFailure.id)
          .map(change => (change, synchronizeUtil.getTempFileDocument(core, context, syncFailure.id.toLong.toString, tempToFinalMap.map { case (tempFileId, realFileId) => (tempFileId, realFileId.toLong.toString) })))
          .foreach {
            case (change, file) => synchronizeUtil.handleSynchronizationFailure(core, systemContext, webUI, syncFailure, change, file, context.getSession.getUserId)
          }
    }

    synchronizeUtil.checkUnsupportedInstructions(context, logger)

    // Dates are reported for every final file id in the unfiltered mapping, including those whose
    // move failed.
    JsObject(
      "fileChangedDates" -> synchronizeUtil.getFileChangedDates(core, context, tempToFinalMap.values).toJson
    )
  }

  /**
   * Reads "guids" and "fileGuidMapping" under params, but "objects" and "changes" at the top
   * level; missing objects or changes give empty sequences, while non-numeric ids fail in toLong.
   */
  private def parseParameters(jsonRequest: JSONObject): (Set[IDravivoIdentifier], Seq[IncomingObject], Seq[RuntimeObjectIncomingChange], Map[IDravivoIdentifier, IDravivoIdentifier]) = {
    val params = jsonRequest.getJSONObject(ClientActionConstants.PARAMS)
    val ids = ActionUtil.parseStringArray(params, "guids").map(x => core.createDravivoIdentifier(x.toLong): IDravivoIdentifier).toSet

    val incomingObjects = Option(jsonRequest.optJSONArray("objects"))
      .toSeq
      .flatMap(_
        .asScala
        .map(_.asInstanceOf[JSONObject])
      )
      .map(IncomingObject.parse)

    val incomingChanges = Option(jsonRequest.optJSONObject("changes"))
      .toSeq
      .flatMap(IncomingChange.parse)
      .map(ic => RuntimeObjectIncomingChange(core.createDravivoIdentifier(ic.id), "", ic.members.view.mapValues(_.value).toMap))

    // collect keeps only mapping entries whose value is a string and silently drops the rest.
    val tempToFinalMap = ActionUtil
      .convertJSONObject(params.getJSONObject("fileGuidMapping"))
      .asScala
      .collect { case (x, s: String) => (core.createDravivoIdentifier(x.toLong): IDravivoIdentifier, core.createDravivoIdentifier(s.toLong): IDravivoIdentifier) }
      .toMap

    (ids, incomingObjects, incomingChanges, tempToFinalMap)
  }

  /**
   * Each object is built with a sudo clone, its hash checked, and every member it names must be
   * readable by the client's own context; only objects passing both checks are imported.
   */
  private def addObjectsToState(context: ClientContext, objects: Seq[IncomingObject]): Seq[RuntimeObjectSyncFailure] = {
    val sudoContext = context.createSudoClone
    val result = objects.map { incomingObject =>
      val IncomingObject(_, _, hash, members) = incomingObject
      val obj = IncomingObject.toDravivoObject(core, schemeManager, sudoContext, incomingObject)
      hashUtil.verifyHash(context, obj, hash) match {
        case scala.util.Failure(e: Exception) =>
          Left(RuntimeObjectSyncErrorException(obj.getId, e))
        // Only Exceptions become sync failures; other Throwables such as errors propagate out of
        // the action.
        case scala.util.Failure(e) => throw e
        case _ =>
          // Make sure we have read access to all mentioned members
          members.keys.find(!obj.getMember(sudoContext, _).hasReadAccess(context)) match {
            case Some(memberName) =>
              val message = requestHandlingUtil.wrongObjectMessage(obj, s"Object contains invalid attribute $memberName.")
              Left(RuntimeObjectSyncErrorMessage(obj.getId, message))
            case None =>
              Right(obj)
          }
      }
    }

    val (syncFailures, readableObjects) = synchronizeUtil.partition(result)
    // Import runs after every object has been checked, so a rejected object never enters the
    // client state.
    context.importState(readableObjects.toList)
    syncFailures
  }
}
