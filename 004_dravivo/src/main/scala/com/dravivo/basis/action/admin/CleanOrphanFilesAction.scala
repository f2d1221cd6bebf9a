/*
 * Runs the orphan-file cleanup admin action as a background job and reports its status as JSON.
 * execute builds an OrphanFileCleaner and hands its run to cleanFiles. cleanFiles checks the
 * configuration, then claims the single job slot held in the companion object's shared status.
 * Only then does it start the cleanup in a Future. toJson turns the resulting status into a reply
 * or an InfoAdminException.
 */
package com.dravivo.basis.action.admin

import java.time.ZonedDateTime

import com.dravivo.basis.action.admin.CleanOrphanFilesAction._
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.conf.ConfigurationImpl
import com.dravivo.core.conf.Configuration
import com.dravivo.filedocumentprocessor.internal.OrphanFileCleaner
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.AdminHandlerErrorCode.CleanOrphanFiles
import com.dravivo.m2ee.api.{AdminAction, InfoAdminException}
import org.json.JSONObject

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class CleanOrphanFilesAction(runtime: MxRuntime, core: => InternalCore)
  extends AdminAction("clean_orphan_files", "Clean orphan files. These are files that exist on file storage but not in database.") {

  /**
   * Returns as soon as the job is started or refused; the Future returned by cleanFiles is
   * discarded, so the caller never waits for the cleanup.
   */
  override def execute(params: JSONObject): JSONObject = {
    val logger = core.getLogger(OrphanFileCleaner.LogNodeName)
    val cleaner: OrphanFileCleaner = OrphanFileCleaner(core, runtime.getConfiguration)
    val (result, _) = cleanFiles(() => cleaner.run(), runtime.getConfiguration)(logger)
    toJson(result)
  }

  
  /**
   * Available and Running reply with just the message, AlreadyRunning also adds start_time in
   * epoch seconds, and each unsupported or inconsistent status throws with the same message as
   * feedback.
   */
  private[admin] def toJson(result: ActionStatus): JSONObject = {
     val feedback = JSON.Object("message" -> result.message)
     result match {
       case Available => feedback
       case NotSupportedCustomSettingMissing => throw new InfoAdminException(CleanOrphanFiles.NotSupportedCustomSettingMissing, feedback)
       case NotSupportedNotLocalFileSystem => throw new InfoAdminException(CleanOrphanFiles.NotSupportedNotLocalFileSystem, feedback)
       case status: InconsistentState => throw new InfoAdminException(CleanOrphanFiles.InconsistentState(status.expected.toString), feedback)
       case Running(message, startTime) => feedback
       case AlreadyRunning(startTime) =>
         feedback.put("start_time", startTime.toEpochSecond)
     }
  }

  private[admin] def cleanFiles(run: ()=> Unit, configuration: Configuration)(logger: ILogNode): (ActionStatus, Option[Future[Unit]]) = {
    def returnStatusOnly(status: ActionStatus) = (status, None)

    // The setting check comes before the storage check, so a configuration failing both reports
    // the missing setting.
    if (!customSettingEnabled(configuration)) return  returnStatusOnly(NotSupportedCustomSettingMissing)
    if (!localFileSystemStorage(configuration)) return  returnStatusOnly(NotSupportedNotLocalFileSystem)
    val runStatus = Running()
    // The read and the swap happen under one lock, so of two concurrent calls only the first sees
    // a non-running status and installs runStatus.
    val previous = CleanOrphanFilesAction.synchronized {
      val current = status
      if (!current.isRunning) status = runStatus
      current
    }
    // A running status that is a Running, started at time T, becomes AlreadyRunning(T); any other
    // running status becomes InconsistentState.
    if (previous.isRunning) return returnStatusOnly( previous match {
      case r: Running => AlreadyRunning(r.startTime)
      case _ => InconsistentState(previous)
    })
    // Both paths reset status to Available so a later call can start again; recover logs and
    // swallows the error, so the Future still completes normally.
    val future = Future{
      run()
      status = Available
    }.recover {
      case e: Throwable =>
        status = Available
        logger.error("Orphan file clean admin action failed unexpectedly: " + e.getMessage, e)
    }
    (runStatus, Some(future))
  }
  
  /**
   * The cast throws ClassCastException unless the configuration is a ConfigurationImpl.
   */
  private def localFileSystemStorage(configuration: Configuration): Boolean = {
    "com.dravivo.storage.localfilesystem" == configuration.asInstanceOf[ConfigurationImpl].getStorageService()
  }
  
  private def customSettingEnabled(configuration: Configuration): Boolean = {
    configuration.isLocalFileSystemCleaningEnabled()
  }

  private[admin] def getStatus = status

}

private[admin] object CleanOrphanFilesAction {
  // Shared by all instances; tracks the state of the current cleanup job
  @volatile private var status: ActionStatus = Available
}

private[admin] trait ActionStatus {
  val message: String
  val isRunning = false
  val code: Int = 0
}

/**
 * startTime defaults to the moment cleanFiles builds this value, just before claiming the slot.
 */
private[admin] case class Running(override val message: String = "Running", startTime: ZonedDateTime = ZonedDateTime.now()) extends ActionStatus {
  override val isRunning = true
}
private[admin] case class AlreadyRunning(startTime: ZonedDateTime) extends ActionStatus {
  override val message: String = s"Already running. Previous job started at $startTime"
  override val isRunning = true
}
