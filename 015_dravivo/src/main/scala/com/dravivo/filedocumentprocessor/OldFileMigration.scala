/*
 * Moves file documents whose content is still keyed by the numeric __FileName__ attribute onto
 * keys from newKey, one batch per migrateOldFiles call, and sets a system property once none
 * remain. Each batch runs in one transaction. Content is streamed to a new key while its MD5 is
 * computed, then the stored copy is read back and digested. On a match, the document is repointed
 * to the new key and the old key is registered as obsolete. Documents whose content cannot be
 * opened are added to the offset field, so later calls on the same instance skip them.
 */
package com.dravivo.filedocumentprocessor

import java.io.InputStream
import java.security.{DigestInputStream, MessageDigest}
import java.util.{Collections, Date}

import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.filedocumentprocessor.OldFileMigration._
import com.dravivo.implicits._
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.MiscUtils
import com.dravivo.shared.util.TryUtils._
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.ContextUtil.RichContext
import com.dravivo.util.using.Using
import org.apache.commons.codec.digest.DigestUtils

import scala.jdk.CollectionConverters._
import scala.util.Try

class OldFileMigration(core: InternalCore, runtime: MxRuntime,systemPropertyManager: SystemPropertyManager, storageService: StorageService, logNode: ILogNode, batchSize: Int = BatchSize) {

  // Number of files skipped by the query because their content could not be found
  private var offset: Int = 0

  /**
   * Compares the remaining count against offset. If every remaining document has already been
   * found missing, nothing runs; for example, 3 left with offset 3 falls to the empty case.
   */
  def migrateOldFiles(context: IContext): Unit = {
    // With non-local storage the completion flag is set without copying anything.
    if (!storageService.isLocal)
      markMigrationDone()
    else if (!isMigrationDone(systemPropertyManager)) retrieveNonMigratedFilesCount match {
      case 0 => markMigrationDone()
      case nonMigratedFilesCount if nonMigratedFilesCount > offset => doMigrate(context)
      case _ =>
    }
  }

  private def doMigrate(context: IContext): Unit = {
    var missingOldFilesCount = 0
    // The Try result is unwrapped with get, so a failure inside the batch is rethrown. The value
    // is true when the query returned fewer than batchSize rows, meaning this batch was the last.
    val noLegacyFilesLeft = context.withTransaction(Try {
      val oldFileDocuments = core.retrieveXPathQuery(context, NonMigratedFilesQuery, batchSize, offset, Collections.emptyMap())
      // Pairs each document with its migration result and keeps only those that returned false,
      // i.e. whose content could not be opened.
      val missingOldFiles = oldFileDocuments.asScala.map(doc => (doc, migrateOldFileIfExists(doc, context))).filterNot(_._2).map(_._1)
      if (missingOldFiles.nonEmpty) {
        logNode.error(missingFileDetails(missingOldFiles.toSeq)(context))
        missingOldFilesCount = missingOldFiles.size
        // These rows still match the query, so advancing offset makes later queries skip them.
        offset += missingOldFiles.size
      }
      oldFileDocuments.size() < batchSize
    }).get
    val nonMigratedFilesCount = retrieveNonMigratedFilesCount
    if (nonMigratedFilesCount == 0)
      markMigrationDone()

    if (noLegacyFilesLeft && offset > 0)
      logNode.warn(s"Legacy files migration ended. $offset file(s) were not migrated because " +
        s"they could not be found. Migrating them will be tried again when the application is restarted.")
    else if(noLegacyFilesLeft)
      logNode.info("All legacy files are migrated.")
    else
      // This branch runs only after a full batch, so batchSize minus the missing count is the
      // migrated number; for example, 100 rows with 4 missing logs 96.
      logNode.info(s"Migrated ${batchSize - missingOldFilesCount} " +
        s"file(s) from 'file name to 'UUID'. There are $nonMigratedFilesCount left to migrate.")
  }

  private def markMigrationDone(): Unit =
    systemPropertyManager.set(OldFileMigrationCompletedProperty, Some(OldFileMigrationCompleted))

  /**
   * Counts with a fresh system context, not the caller's.
   */
  private def retrieveNonMigratedFilesCount =
    core.retrieveXPathQueryAggregate(core.createSystemContext(), "count(" + NonMigratedFilesQuery + ")")

  /**
   * A null result or FileNotFoundInStorageException both give None; other exceptions propagate.
   */
  private def getOldFileInputStream(file: IDravivoObject, context: IContext) =
    try {
      Option(core.getFileDocumentContent(context, file))
    } catch {
      case _: com.dravivo.storage.FileNotFoundInStorageException =>
        None
    }

  private def missingFileDetails(missingOldFiles: Seq[IDravivoObject])(implicit context: IContext): String = {

    def fileDetails(file: IDravivoObject): String = {
      val fileName = file.getTyped[Long]("__FileName__").fold("Un-defined")(_.toString)
      val name = file.getTyped[String]("Name").getOrElse("Un-defined")
      val fileId = file.getTyped[Long]("FileID").fold("Un-defined")(_.toString)
      s"($fileId, $name, $fileName)"
    }

    s"""Couldn't migrate all legacy files. There where ${missingOldFiles.size} legacy file(s) which referred to a path that
       |could not be found on the disk. Please put the files in the correct location or remove entities referring to them from
       |the database.
       |Files are (FileID, Name, __FileName__):
       |${missingOldFiles.zipWithIndex.map(f => s"${f._2 + 1}. ${fileDetails(f._1)}").mkString("\n")}""".stripMargin
  }

  /**
   * Registers the new key as an unreferenced file in state New, in a separate transaction, before
   * any content is written. The record is deleted only after the digests match, so on a mismatch
   * the key stays registered.
   */
  private def createNewUnreferencedFile(newKey: String, context: IContext) =
    new UnreferencedFile.Builder(newKey)
      .withStateNew(runtime.getInstanceId, context.getTransactionId)
      .inSeparateTransaction
      .build(core, performDeleteFromStorage, core.createSystemContext())

  def migrateOldFileIfExists(file: IDravivoObject, context: IContext): Boolean = {

    def migrateOldFile(inputStream: InputStream): Boolean = {
      // The digest is built while store reads the source, so the old content is read only once.
      val oldMessageDigest = MessageDigest.getInstance(MessageDigestAlgorithm)
      val oldContentStream = new DigestInputStream(inputStream, oldMessageDigest)

      val oldKey = file.getValue[Long](context, "__FileName__")
      val newKey = storageService.newKey()
      val newUnreferencedFile = createNewUnreferencedFile(newKey, context)
      storageService.store(newKey, oldContentStream)
      val oldDigestValue = oldMessageDigest.digest()
      // Reads the stored copy back and digests it, and Using closes the retrieval stream.
      val newDigestValue = Using.using(storageService.retrieve(newKey))(is =>
        DigestUtils.digest(MessageDigest.getInstance(MessageDigestAlgorithm), is))
      // On a mismatch the document is left untouched but true is still returned, so it is not
      // counted into offset.
      if (!java.util.Arrays.equals(oldDigestValue, newDigestValue))
        logNode.critical(s"File is corrupted while duplicating it. Please contact Example Support. (ID of FileDocument: ${file.getId.toLong})")
      else {
        newUnreferencedFile.foreach(core.delete(context, _))
        new UnreferencedFile.Builder(oldKey.toString)
          .withStateObsolete
          .build(core, performDeleteFromStorage, context)

        // Clearing __FileName__ and setting __UUID__ takes the document out of
        // NonMigratedFilesQuery.
        file.setValue(context, "__FileName__", null)
        file.setValue(context, "__UUID__", newKey)
        file.setValue(context, "HasContents", true)
        // Size becomes -1 when the stored size cannot be read.
        file.setValue(context, "Size", getStoredSizeSafe(newKey))
        if (file.hasChangedDateAttribute)
          file.setValue[java.util.Date](context, "changedDate", new Date)
        MiscUtils.ignoreResult(core.commitWithoutEvents(context, file))
      }
      true
    }

    getOldFileInputStream(file, context) match {
      case Some(inputStream) => migrateOldFile(inputStream)
      case None => false
    }
  }

  /**
   * Logs a warning and returns -1 instead of failing the migration.
   */
  private def getStoredSizeSafe(key: String): Long =
    Try(storageService.getStoredSize(key)).getOrRecover(e => {
      logNode.warn(s"Failed to get stored size for $key.", e)
      -1
    })

  private def performDeleteFromStorage =
    runtime.getMainComponent.runtimeConfiguration.performDeleteFromStorage
}

object OldFileMigration {
  /**
   * An absent property falls back to Some(false), so only a stored value equal to
   * OldFileMigrationCompleted counts as done.
   */
  def isMigrationDone(systemPropertyManager: SystemPropertyManager) =
    systemPropertyManager
      .get(OldFileMigrationCompletedProperty)
      .getOrElse(Some(false))
      .contains(OldFileMigrationCompleted)

  val BatchSize = 100

  val OldFileMigrationCompletedProperty = "oldFileMigrationCompleted"
  val OldFileMigrationCompleted = "true"
  private val MessageDigestAlgorithm = "MD5"
  /**
   * Matches documents with a non-empty, non-zero __FileName__ and no __UUID__; the count query
   * wraps this same string in count(...).
   */
  private val NonMigratedFilesQuery = s"//System.FileDocument[__FileName__ != empty and __FileName__ != 0 and __UUID__ = empty]"
}
