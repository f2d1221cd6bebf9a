/*
 * Carries out the server side steps of an offline synchronization: putting incoming changes into
 * the client state, committing, deleting, moving uploaded temporary files to their final file
 * documents and recording failed changes. Each step works object by object and returns failures as
 * values instead of throwing, so one bad object does not stop the others. Objects are looked up
 * through retrieve, which prefers the objects held in a client context's state over the database.
 */
package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.commithandling.AutoCommitUtil
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.SystemModuleConstants._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.WebUIException
import com.dravivo.webui.actions.client.offline._
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import spray.json._

import scala.jdk.CollectionConverters._
import scala.util.Try

object SynchronizeUtilImpl extends SynchronizeUtil {

  /**
   * An Exception is kept whole; any other throwable keeps only its message.
   */
  private def failure(id: IDravivoIdentifier)(t: Throwable): RuntimeObjectSyncFailure = t match {
    case e: Exception => RuntimeObjectSyncErrorException(id, e)
    case t => RuntimeObjectSyncErrorMessage(id, t.getMessage)
  }

  /** Objects of the client state first; the rest from the database. */
  private def retrieve(core: InternalCore, context: IContext, ids: Iterable[IDravivoIdentifier]): Seq[IDravivoObject] = {
    // Turns the remaining long ids back into identifiers for a single database retrieval.
    def fromDatabase(longs: Seq[Long]) = core.retrieveIdList(context, longs.map(core.createDravivoIdentifier(_): IDravivoIdentifier).asJava).asScala.toSeq
    context match {
      // Ids are compared as longs; the state answers the ids it holds and passes the rest to
      // fromDatabase.
      case c: ClientContext => c.state.retrieveFromStateOrElse(c, ids.map(_.toLong).toSeq, fromDatabase)
      case _ => fromDatabase(ids.map(_.toLong).toSeq)
    }
  }

  /**
   * Stores a System.SynchronizationError with the object's id, type and changes as JSON, owned by
   * the user whose sync failed; the temporary file of a file object is kept beside it.
   */
  override def handleSynchronizationFailure(core: InternalCore, systemContext: Context, webUI: WebUI, syncFailure: SyncFailure,
                                            change: OfflineIncomingChange, file: Option[IDravivoObject], userId: IDravivoIdentifier): Unit = {
    // A runtime change reports its id as a guid string with the type taken from the identifier; an
    // offline change reports the client's guid and the type it sent.
    val (objectId, objectType) = change match {
      case c: RuntimeObjectIncomingChange => (getGuidString(c.id), c.id.getObjectType)
      case c: OfflineObjectIncomingChange => (c.id, c.objectType)
    }
    // Each member becomes a JSON string, and a missing value becomes null, e.g.
    // {"Name":"x","Age":null}.
    val content = JsObject(change.members.map { case (member, value) => member -> value.map(JsString(_)).getOrElse(JsNull) })
    val error = core.instantiate(systemContext, SYNCHRONIZATION_FAILURE_ENTITY)
    error.setValue(systemContext, SYNCHRONIZATION_FAILURE_REASON, syncFailure.getReason)
    error.setValue(systemContext, SYNCHRONIZATION_FAILURE_OBJECT_ID, objectId)
    error.setValue(systemContext, SYNCHRONIZATION_FAILURE_OBJECT_TYPE, objectType)
    error.setValue(systemContext, SYNCHRONIZATION_FAILURE_OBJECT_CONTENT, content.compactPrint)
    // A null userId leaves the owner unset.
    if (userId != null) error.setValue(systemContext, OWNER, userId)
    core.commit(systemContext, error)
    file.foreach { tempFile =>
      val errorFile = core.instantiate(systemContext, SYNCHRONIZATION_FAILURE_FILE_ENTITY)
      errorFile.setValue(systemContext, SYNCHRONIZATION_FAILURE_FILE_REFERENCE, error.getId)
      // The failure file points to the error by its id and gets the temporary file's name and
      // content; the temporary file itself is left in place here.
      core.storeFileDocumentContent(systemContext, errorFile, tempFile.getValue[String](systemContext, FILE_DOCUMENT_NAME),
        core.getFileDocumentContent(systemContext, tempFile))
    }
    val logger = webUI.getLogger(OfflineConstants.LOGGER_NODE_NAME)
    val message = s"Failed to synchronize object '$objectId' ($objectType): ${syncFailure.getReason}"
    // The cause, when the failure has one, is logged along with the message.
    syncFailure.getCause.map(logger.error(message, _)).getOrElse(logger.error(message))
  }

  override def addChangesToState(core: InternalCore, context: ClientContext, changes: Iterable[RuntimeObjectIncomingChange]): Iterable[RuntimeObjectSyncFailure] = {
    // Objects are keyed by long id so each change can find its object in a single lookup.
    val objects = retrieve(core, context, changes.map(_.id)).map(o => o.getId.toLong -> o).toMap
    changes.flatMap { change =>
      objects.get(change.id.toLong) match {
        // A missing object gives a failure message rather than an exception.
        case None => Some(RuntimeObjectSyncErrorMessage(change.id, "Object does not exist or is not accessible"))
        // None values are passed as null so the member is cleared; a successful change gives None
        // and drops out, leaving only failures.
        case Some(obj) => Try(core.change(context, obj, change.members.view.mapValues(_.orNull).toMap.asJava)).failed.toOption.map(failure(change.id))
      }
    }
  }

  /** Objects that the commit auto-committed along are deleted again when deleteAutoCommittedObjs is set. */
  override def commit(core: InternalCore, context: Context, ids: Set[IDravivoIdentifier], deleteAutoCommittedObjs: Boolean): Set[RuntimeObjectSyncFailure] = {
    val objects = retrieve(core, context, ids).toList
    // Auto-committed objects are found before anything is committed; those in ids are left out
    // because they are committed on purpose below.
    val autoCommitted = if (deleteAutoCommittedObjs) AutoCommitUtil.determineToBeAutoCommittedObjects(context, objects).filterNot(o => ids.contains(o.getId)) else Set.empty[IDravivoObject]
    // Ids with no retrieved object are reported, not committed.
    val missing = ids.filterNot(id => objects.exists(_.getId == id)).map(id => RuntimeObjectSyncErrorMessage(id, "Object does not exist or is not accessible"): RuntimeObjectSyncFailure)
    // Each object is committed on its own, so a failing commit is recorded and the rest still go
    // ahead.
    val failures = objects.flatMap(obj => Try(core.commit(context, obj)).failed.toOption.map(failure(obj.getId))).toSet
    // This delete runs after all commits and is not wrapped in Try, so its exception reaches the
    // caller.
    if (autoCommitted.nonEmpty) core.delete(context, autoCommitted.toList.asJava)
    missing ++ failures
  }

  override def delete(core: InternalCore, context: Context, objects: Set[IDravivoObject]): Set[RuntimeObjectSyncFailure] =
    // Deleting one object per call lets each failure be tied to its own id.
    objects.flatMap(obj => Try(core.delete(context, List(obj).asJava)).failed.toOption.map(failure(obj.getId)))

  /** The contents of each temporary file document go to its final one; the temporary one is deleted. */
  override def moveFileDocuments(core: InternalCore, context: Context, fileGuidMap: Map[IDravivoIdentifier, IDravivoIdentifier]): Iterable[RuntimeObjectSyncFailure] =
    // A failure is reported under the final file's id, whichever of the two lookups or stores
    // failed.
    fileGuidMap.flatMap { case (tempId, finalId) =>
      Try {
        // The temporary file is read straight from the database, while the final one may come from
        // the client state.
        val tempFile = Option(core.retrieveId(context, tempId)).getOrElse(throw new WebUIException(s"Temporary file '$tempId' does not exist"))
        val finalFile = retrieve(core, context, Seq(finalId)).headOption.getOrElse(throw new WebUIException(s"File '$finalId' does not exist"))
        core.storeFileDocumentContent(context, finalFile, tempFile.getValue[String](context, FILE_DOCUMENT_NAME), core.getFileDocumentContent(context, tempFile))
        // The temporary file is deleted only after its content was stored in the final one.
        core.delete(context, List(tempFile).asJava)
      }.failed.toOption.map(failure(finalId))
    }

  override def getTempFileDocument(core: InternalCore, context: Context, objectId: String, fileMapping: Map[IDravivoIdentifier, String]): Option[IDravivoObject] =
    // A reverse lookup: the first temporary id whose final guid equals objectId; no match or a
    // null retrieval gives None.
    fileMapping.collectFirst { case (tempId, finalId) if finalId == objectId => tempId }.flatMap(id => Option(core.retrieveId(context, id)))

  /** A sync runs without a page, so instructions such as showing a page are dropped with a warning. */
  override def checkUnsupportedInstructions(context: ClientContext, logger: ILogNode): Unit =
    context.feedbackList.foreach(f => logger.warn(s"Instruction '${f.getType}' is not supported during synchronization and is ignored."))

  override def getFileChangedDates(core: InternalCore, context: ClientContext, fileIds: Iterable[IDravivoIdentifier]): Map[String, Long] =
    // Files without a changed date are left out; the rest map guid strings to milliseconds since
    // the epoch.
    retrieve(core, context, fileIds).flatMap(file => Option(file.getValue[java.util.Date](context, CHANGED_DATE)).map(getGuidString(file.getId) -> _.getTime)).toMap
}
