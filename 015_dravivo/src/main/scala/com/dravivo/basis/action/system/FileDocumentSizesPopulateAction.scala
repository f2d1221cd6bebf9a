/*
 * Fills in the Size attribute of file documents that still hold the -1 placeholder, as a one-time
 * background job. scheduleOnce registers the action and, on the cluster leader only, queues one
 * call with retries. execute counts the pending documents and hands over to
 * populateFileDocumentSizes, which loops: fetch a batch, work out sizes, commit the successes,
 * pause, repeat. Documents that fail keep -1, so later batches and retried runs pick them up
 * again.
 */
package com.dravivo.basis.action.system

import java.util.{Collections, Date}
import com.dravivo.basis.action.system.FileDocumentSizesPopulateAction._
import com.dravivo.basis.component.InternalCore
import com.dravivo.core.CoreRuntimeException
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.filedocumentprocessor.internal.FileDocumentUtil
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TaskQueueManager.ScheduledEventsQueue
import com.dravivo.storage.FileNotFoundInStorageException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.annotation.tailrec
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.jdk.DurationConverters._

class FileDocumentSizesPopulateAction(
    core: InternalCore,
    fileProcessor: FileDocumentProcessor,
    retryCount: Int = 12,
    maximumAttempts: Int = 10
) extends ClusterManagementAction(
      core = core,
      name = "PopulateFileDocumentSizes",
      description = "populate missing file document sizes"
    ) {
  override protected val logger: ILogNode =
    core.getLogger("FileDocumentSizesPopulateJob")

  override def schedule(
      initialDelay: FiniteDuration,
      period: FiniteDuration
  ): Unit =
    // Always throws, so periodic scheduling is refused and callers must use scheduleOnce.
    throw new DravivoRuntimeException(
      "Not supported as this is a one-time only scheduled event. Try scheduleOnce(..) instead."
    )

  def scheduleOnce(
      initialDelay: FiniteDuration,
      period: FiniteDuration,
      isClusterLeader: Boolean
  ): Unit = {
    // Registration runs on every node whatever its leadership; only the queueing below depends on
    // it.
    core.registerUserAction(
      qualifiedName,
      (context: IContext, _: Array[Object]) => executeWithLogging(context)
    )

    val context: IContext = core.createSystemContext

    // Queues only when this node is leader and existsAlready reports false, so non-leaders never
    // queue the call.
    if (isClusterLeader && !existsAlready(context)) {
      // The first run is due initialDelay from now; retryCount and period are handed to withRetry
      // for failed runs.
      core
        .userActionCall(qualifiedName)
        .withRetry(retryCount, period.toJava)
        .executeInBackground(
          context,
          ScheduledEventsQueue.name,
          new Date(System.currentTimeMillis() + initialDelay.toMillis)
        )
    }
  }

  override def execute(context: IContext): Unit = {
    logger.debug("Verify need for populating file document sizes ...");

    try {
      val totalCount = core.retrieveXPathQueryAggregate(
        context,
        s"COUNT($FileDocumentsThatNeedSizeUpdateQuery)"
      )

      if (totalCount == 0) {
        logger.debug(
          "All file document have a size. No need for populating the sizes."
        )
      } else {
        logger.info(
          s"Start populating size of $totalCount file documents ..."
        )
        val shouldRetry = populateFileDocumentSizes()(context)
        // With retryCount 0 no retries were set up, so leftover documents are only logged and the
        // run ends without throwing.
        if (shouldRetry && retryCount == 0) {
          logger.error(
            "Finished processing file document sizes." +
              " Not all file documents have a size." +
              " Please restart the runtime to trigger populating the file document sizes again."
          )
        } else if (shouldRetry) {
          val message = "Finished processing file document sizes." +
            " Not all file documents have a size." +
            " Will retry in 1 hour."
          logger.warn(message)
          // Throwing makes this background run fail, which is what the retry setup from
          // scheduleOnce applies to.
          throw new DravivoRuntimeException(message)
        } else {
          logger.debug(
            "Finished processing file document sizes." +
              " All file documents have a size now."
          )
        }
      }
    } catch {
      case e: Exception =>
        throw new CoreRuntimeException(
          "Error while populating file document sizes",
          e
        )
    }
  }

  /**
   * Returns true when unsized documents remain. Example with maximumAttempts 10: a batch of 100
   * where 3 fail commits 97 and sets totalFailures to 3. If the same 3 keep failing, totalFailures
   * goes 6, 9, 12, and the next non-empty fetch stops the loop with true.
   */
  @tailrec
  private[system] final def populateFileDocumentSizes(
      totalFailures: Int = 0,
      shouldRetryLater: Boolean = false
  )(implicit context: IContext): Boolean = {
    retrieveFileDocuments() match {
      case Nil => shouldRetryLater
      // The failure cap is checked only after a fetch, so an empty result ends the loop first.
      case _ if totalFailures >= maximumAttempts => shouldRetryLater

      case fileDocuments =>
        val modifiedFileDocs = modifiedFileDocuments(fileDocuments)
        val totalFileDocs = fileDocuments.size
        val isAllFilesProcessed = totalFileDocs == modifiedFileDocs.size
        val currentNumberOfFailures = totalFileDocs - modifiedFileDocs.size
        val updatedTotalFailures =
          if (!isAllFilesProcessed) totalFailures + currentNumberOfFailures
          else totalFailures

        // Only documents that got a size are committed; failed ones keep Size = -1 and match the
        // query again on the next pass.
        core.commitWithoutEvents(context, modifiedFileDocs.asJava)
        sleep()

        populateFileDocumentSizes(
          updatedTotalFailures,
          shouldRetryLater = shouldRetryLater || !isAllFilesProcessed
        )
    }
  }

  /**
   * Pause between batches; protected so a subclass can replace it.
   */
  protected def sleep(): Unit = Thread.sleep(SleepInterval)

  private def retrieveFileDocuments()(
      implicit context: IContext
  ): List[IDravivoObject] =
    // Fetches up to NumberOfRows matches. Committed documents drop out of the query, so repeating
    // the same query works through the backlog.
    core
      .retrieveXPathQuery(
        context,
        FileDocumentsThatNeedSizeUpdateQuery,
        NumberOfRows,
        -1,
        Collections.emptyMap[String, String]
      )
      .asScala
      .toList

  private def modifiedFileDocuments(
      fileDocuments: List[IDravivoObject]
  )(implicit context: IContext): List[IDravivoObject] = {
    fileDocuments.flatMap(fileDocumentWithPopulatedSize)
  }

  private def fileDocumentWithPopulatedSize(
      fileDoc: IDravivoObject
  )(implicit context: IContext): Option[IDravivoObject] = {
    val fileDocId = fileDoc.getId.toLong.toString
    // A document without a storage key is not looked up in storage; the else branch gives it size
    // 0.
    if (FileDocumentUtil.getKey(context, fileDoc).isDefined) {
      try {
        logger.debug(s"Populating size of file document $fileDocId.")
        val size = {
          // Documents flagged as having no contents also get 0 without a storage read.
          if (fileDoc.getValue(context, "HasContents"))
            fileProcessor.getFileDocumentStoredSize(context, fileDoc)
          else SizeOfNotFoundFiles
        }

        fileDoc.setValue(context, "Size", Long.box(size))
        Some(fileDoc)
      } catch {
        // A missing stored file does not count as a failure: the document is committed with size
        // 0, so it is not fetched again.
        case e: FileNotFoundInStorageException =>
          logger.warn(
            s"File not found for $fileDocId: ${e.getMessage}." +
              s" Setting size to $SizeOfNotFoundFiles."
          )
          fileDoc.setValue(context, "Size", Long.box(SizeOfNotFoundFiles))
          Some(fileDoc)

        case e: Exception =>
          logger.debug(
            s"Error while populating file size $fileDocId: ${e.getMessage}.",
            e
          )
          // not committed, so this file document is picked up again on the next pass
          None
      }
    } else {
      logger.warn(
        s"File ($fileDocId) with a null key is found." +
          s" Setting its size to 0."
      )
      val emptySize = Long.box(SizeOfNotFoundFiles)
      fileDoc.setValue(context, "Size", emptySize)
      Some(fileDoc)
    }
  }
}

object FileDocumentSizesPopulateAction {
  private val SizeOfNotFoundFiles = 0L
  /**
   * Marks a document as still needing a size; the query below selects on this value.
   */
  private val DefaultFileSize = -1
  private val NumberOfRows = 100
  /**
   * Milliseconds, as passed to Thread.sleep.
   */
  private val SleepInterval = 1000
  private val FileDocumentsThatNeedSizeUpdateQuery =
    s"//System.FileDocument[Size = $DefaultFileSize]"
}
