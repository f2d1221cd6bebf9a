package com.dravivo.filedocumentprocessor

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.PerformDeleteFromStorage
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest
import com.dravivo.filedocumentprocessor.UnreferencedFile.State
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.TryUtils.TryOps
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import java.util.UUID
import scala.jdk.CollectionConverters._
import scala.util.Try

class UnreferencedFileCleanup(
  core: InternalCore,
  systemPropertyManager: SystemPropertyManager,
  connectionBus: ConnectionBus,
  storageService: StorageService,
  currentInstanceId: IDravivoIdentifier,
  performDeleteFromStorage: PerformDeleteFromStorage,
  isTransactionAlive: UUID => Boolean,
  logNode: ILogNode
) {

  import UnreferencedFileCleanup._

  def shouldScheduleOrphanFileCleanup: Boolean = performDeleteFromStorage.deleteTemporaryFiles

  def shouldScheduleNewFileForCurrentInstanceCleanup: Boolean = performDeleteFromStorage.deleteTemporaryFiles

  def shouldScheduleLeftoverCleanup: Boolean = !isLeftoverUnreferencedFileCleanupCompleted

  def isLeftoverUnreferencedFileCleanupCompleted: Boolean = {
    // A missing property counts as not completed.
    systemPropertyManager.get(LeftoverUnreferencedFileCleanupCompleteProperty).getOrElse(None).contains(LeftoverUnreferencedFileCleanupCompleted)
  }

  def cleanUpNewFilesForCurrentInstance()(implicit context: IContext): Unit = {
    if (performDeleteFromStorage.deleteTemporaryFiles) {
      val unreferencedFileIds = retrieveNodeUnreferencedFileIds()
      // Objects are retrieved with a fresh system context rather than the caller's context.
      val unreferencedFiles = core.retrieveIdList(core.createSystemContext(), unreferencedFileIds.asJava).asScala
      if (unreferencedFiles.nonEmpty) {
        deleteUnreferencedFiles(unreferencedFiles.toSeq)
      }
    }
  }

  def cleanUpOrphans()(implicit context: IContext): Unit = {
    def cleanup(constraint: String): Unit = {
      // Each call handles one batch of at most BatchSize records.
      val unreferencedFiles = core.createXPathQuery(s"//System.UnreferencedFile[$constraint]")
        .setAmount(BatchSize)
        .execute(context)
        .asScala

      if (unreferencedFiles.nonEmpty) {
        deleteUnreferencedFiles(unreferencedFiles.toSeq)
      }
    }

    performDeleteFromStorage match {
      case PerformDeleteFromStorage.AllFiles =>
        cleanup(AllExceptNewAssociatedWithANodeConstraint)
      case PerformDeleteFromStorage.TemporaryFiles =>
        cleanup(NewNotAssociatedWithANodeConstraint)
      case PerformDeleteFromStorage.NoFiles =>
    }
  }

  def cleanUpLeftovers()(implicit context: IContext): Unit = {
    def cleanupStates(states: Seq[State]): Boolean =
      // Builds a constraint such as "[State='Obsolete' or State='Deleted']", deleting at most
      // LeftoverCleanupBatchSize rows per call.
      core.deleteByXPath(core.getMetaObject("System.UnreferencedFile"))
        .withConstraint(states.map(state => s"State='$state'").mkString("[", " or ", "]"))
        .withLimit(LeftoverCleanupBatchSize)
        .execute(context)

    // The completion property is set only when the delete call returns true, so the leftover
    // cleanup repeats on later runs until then.
    if (!isLeftoverUnreferencedFileCleanupCompleted) {
      val noLeftOvers = performDeleteFromStorage match {
        case PerformDeleteFromStorage.AllFiles =>
          // With AllFiles, cleanUpOrphans already handles Obsolete, Deleted and unassigned New
          // records.
          true
        case PerformDeleteFromStorage.TemporaryFiles =>
          cleanupStates(Seq(State.Obsolete, State.Deleted))
        case PerformDeleteFromStorage.NoFiles =>
          cleanupStates(Seq(State.Obsolete, State.Deleted, State.New))
      }

      if (noLeftOvers) {
        systemPropertyManager.set(LeftoverUnreferencedFileCleanupCompleteProperty, Some(LeftoverUnreferencedFileCleanupCompleted))
      }
    }
  }

  private def deleteUnreferencedFiles(unreferencedFiles: Seq[IDravivoObject])(implicit context: IContext): Unit = {

    // Building a map keeps one object per FileKey, so records that share a key beyond the first
    // are neither deleted from storage nor removed this run.
    val unreferencedFilesByKey = unreferencedFiles.map(f => f.getValue(context, "FileKey").asInstanceOf[String] -> f).toMap
    val referencedFileDocumentKeys = retrieveReferencedFiles(context, unreferencedFilesByKey.keys.toSeq)
    if (referencedFileDocumentKeys.nonEmpty) {
      logNode.critical("Prevented deletion of one or more files that are still in use. Please contact Dravivo Support to " +
        "prevent this from happening in the future. (UUIDs: " + referencedFileDocumentKeys.mkString(", ") + ")")
    }
    // Files whose key is still referenced keep their stored content, but their
    // UnreferencedFile record is removed.
    val safeUnreferencedFiles = unreferencedFilesByKey.view.filterKeys(k => !referencedFileDocumentKeys.contains(k)).values
    val stillReferencedUnreferencedFiles = unreferencedFiles.filter(f => referencedFileDocumentKeys.contains(f.getValue(context, "FileKey").asInstanceOf[String]))
    // Only files whose storage delete succeeded have their record removed; failed ones stay for a
    // later run to retry.
    val deletedUnreferencedFiles = for {
      f <- safeUnreferencedFiles
      deleted = deleteFile(f)
      if deleted
    } yield f
    core.delete(context, (deletedUnreferencedFiles.toSeq ++ stillReferencedUnreferencedFiles).asJava)
  }

  private def retrieveReferencedFiles(context: IContext, keys: Seq[String]): Seq[String] = {
    def executeQuery(query: String, keys: Seq[Any], context: IContext): Seq[DataRow] = {
      val oqlRequest: OQLTextGetRequest = core.createOQLTextGetRequest()
      oqlRequest.setQuery(query)
      val params = oqlRequest.createParameterMap()
      params.putCollection("keys", keys.asJava)
      oqlRequest.setParameters(params)
      val dataTable = core.retrieveOQLDataTable(context, oqlRequest)
      dataTable.getRows.asScala.toSeq
    }

    // The doubled dollar sign yields a literal $keys parameter in the OQL rather than Scala
    // interpolation.
    val uuidQuery = s"SELECT __UUID__ FROM System.FileDocument WHERE __UUID__ = $$keys"
    val fileNameQuery = s"SELECT __FileName__ FROM System.FileDocument WHERE __FileName__ = $$keys"

    /*
     *  keys that only contains digits are considered as filenames which are numeric
     */
    val fileNames = keys.filter(k => k.forall(_.isDigit)).map(_.toLong)
    // An all-digit key is also looked up as a numeric file name, so "12345" is checked both as
    // UUID "12345" and as file name 12345. The query is skipped when no such key exists.
    val stillReferencedFileNames = if (fileNames.nonEmpty) executeQuery(fileNameQuery, fileNames, context).map(_(0).toString) else Seq.empty
    val stillReferencedUUIDs = executeQuery(uuidQuery, keys, context).map(_(0).toString)

    stillReferencedUUIDs ++ stillReferencedFileNames
  }

  private def deleteFile(unreferencedFile: IDravivoObject)(implicit context: IContext): Boolean = {
    val key = unreferencedFile.getValue(context, "FileKey").asInstanceOf[String]
    val deleted = Try {
      storageService.delete(key)
    }.map(_ => true)
    // A storage failure is logged with the record's state and reported as false instead of
    // aborting the batch.
    deleted getOrRecover { t =>
      val state = unreferencedFile.getValue(context, "State").asInstanceOf[String]
      logNode.error(s"Error on deleting unreferenced file $key with state $state", t)
      false
    }
  }

  private def retrieveNodeUnreferencedFileIds()(implicit context: IContext): Seq[IDravivoIdentifier] = {
    def isInTransaction(row: IDataRow, context: IContext): Boolean = {
      val uuidString = row.getValue(context, 1).asInstanceOf[String]
      isTransactionAlive(UUID.fromString(uuidString))
    }

    val request = core.createOQLTextGetRequest
    request.setQuery(RetrieveNodeUnreferencedFilesQuery)
    val retrievalSchema = connectionBus.createRetrievalSchema
    retrievalSchema.setOffset(0)
    retrievalSchema.setAmount(BatchSize)
    request.setRetrievalSchema(retrievalSchema)
    val parameters = request.createParameterMap()
    parameters.put(
      "xasId", currentInstanceId
    )
    request.setParameters(parameters)
    // Column 0 is the ID and column 1 the TransactionId, matching the SELECT order. Rows whose
    // transaction is still alive are skipped.
    core.retrieveOQLDataTable(context, request).asScala.collect {
      case row if !isInTransaction(row, context) => row.getValue(context, 0).asInstanceOf[IDravivoIdentifier]
    }.toSeq
  }

}

object UnreferencedFileCleanup {

  val LeftoverUnreferencedFileCleanupCompleteProperty = "leftoverUnreferencedFileCleanupComplete"
  val LeftoverUnreferencedFileCleanupCompleted = "true"

  val BatchSize = 1000
  val LeftoverCleanupBatchSize = 10000L

  // New files of a given instance whose file document is not pending in an auto-commit
  private val RetrieveNodeUnreferencedFilesQuery =
    s"SELECT " +
      s"System.UnreferencedFile/ID, " +
      s"System.UnreferencedFile/TransactionId " +
      s"FROM System.UnreferencedFile " +
      s"LEFT OUTER JOIN System.FileDocument ON System.UnreferencedFile/FileKey = System.FileDocument/__UUID__ " +
      s"LEFT OUTER JOIN System.AutoCommitEntry ON System.FileDocument/id = System.AutoCommitEntry/ObjectId " +
      s"WHERE System.UnreferencedFile/System.UnreferencedFile_XASInstance = $$xasId AND System.UnreferencedFile/State = '${State.New}' AND System.AutoCommitEntry/id IS NULL"

  private val NewNotAssociatedWithANodeConstraint =
    s"State='${State.New}' and not(System.UnreferencedFile_XASInstance/System.XASInstance)"

  private val AllExceptNewAssociatedWithANodeConstraint =
    Seq(
      s"State='${State.Obsolete}'",
      s"State='${State.Deleted}'",
      s"($NewNotAssociatedWithANodeConstraint)"
    ) mkString " or "

}
