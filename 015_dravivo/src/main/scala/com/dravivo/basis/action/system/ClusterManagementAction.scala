/*
 * Builds named periodic cluster maintenance actions: session cleanup, unblocking users, file
 * migration and cleanup, and removal of old scheduled-event and processed-task records. Most
 * factories pass a function to apply, which wraps it in an anonymous subclass. The optional
 * factories return None when no cleanup age is configured or the cleanup component says not to
 * schedule. A scheduled action is registered with the core under its qualified name and runs
 * through executeWithLogging, and existsAlready lets subclasses find and deduplicate queued tasks
 * that share that name.
 */
package com.dravivo.basis.action.system

import com.dravivo.basis.actionmanagement.UserScheduledAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.session.SessionManager
import com.dravivo.basis.value.{BooleanValue, LongValue, DravivoValue}
import com.dravivo.filedocumentprocessor.{OldFileMigration, UnreferencedFileCleanup}
import com.dravivo.implicits._
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.{ProcessedTask, Task, TaskQueueManager}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._

object ClusterManagementAction {
  /**
   * Wraps f as execute, so the result is scheduled and named like any hand-written subclass.
   */
  def apply(core: InternalCore, name: String, description: String)(f: IContext => Unit): ClusterManagementAction = {
    new ClusterManagementAction(core, name, description) {
      override def execute(context: IContext): Unit = f(context)
    }
  }

  def cleanupSessions(core: InternalCore, sessionManager: SessionManager): ClusterManagementAction =
    apply(core, "CleanupSessions", "cleanup expired sessions from the database")(sessionManager.cleanupPersistentSessions(_))

  def unblockBlockedUser(
      core: InternalCore,
      blockDuration: FiniteDuration,
      queryTimeout: FiniteDuration
  ): ClusterManagementAction =
    new ClusterManagementAction(core, "UnblockUsers", "unblock blocked users") {
      override def execute(context: IContext): Unit = {
        // Blocked users are processed in batches.
        val batchSize          = 1000
        var moreBlockedUsers   = true
        // Each pass runs the query again, so users already committed with Blocked false drop out
        // of the next batch. The loop ends on an empty result, a short batch or a commit failure.
        while (moreBlockedUsers) {
          val blockedUsers = {
            val query =
              core.createXPathQuery("//System.User[Blocked = true()][BlockedSince <= $blockedSince]")
            query.setAmount(batchSize)
            // The threshold is now minus the block duration. For example, a 5-minute duration at
            // now = 1,000,000 ms selects users blocked at or before 700,000 ms.
            query.setVariable("blockedSince", System.currentTimeMillis - blockDuration.toMillis)
            query.execute(context)
          }
          if (blockedUsers.isEmpty) {
            moreBlockedUsers = false
          } else {
            moreBlockedUsers = unblock(blockedUsers)(context)
          }
        }

        // Resets every user in the batch in memory, then commits them all in one call and reports
        // whether another full batch may be waiting.
        def unblock(users: java.util.List[com.dravivo.systemwideinterfaces.core.IDravivoObject])(implicit context: IContext): Boolean = {
            val userNames = users.asScala.map { user =>
              user.set("FailedLogins", LongValue.of(0L))
              user.set("Blocked", BooleanValue.False)
              user.set("BlockedSince", DravivoValue.empty)
              // A user without a Name is logged as the text null.
              user.getTyped[String]("Name").getOrElse("null")
            }
            try {
              logger.info(s"Unblocking users ${userNames.mkString("'", "', '", "'")}.")
              // The timeout is truncated to whole seconds, so 1500 ms becomes 1.
              val unblocked = core.commitWithoutEvents(context, users, queryTimeout.toSeconds.toInt)
              // Only if we unblocked a full batch, we will retrieve another batch.
              unblocked.size == batchSize
          } catch {
            case e: Exception =>
              logger.error(
                "Cluster manager failed to unblock users, probably caused by a lock or running transaction on the user table.",
                e)
              // In case of failure, stop trying more batches.
              false
          }
        }
      }
    }

  def migrateOldFiles(core: InternalCore, oldFileMigration: OldFileMigration): ClusterManagementAction =
    apply(core, "MigrateOldFiles", "migrate old files")(oldFileMigration.migrateOldFiles)

  def cleanupOrphanFiles(
      core: InternalCore,
      unreferencedFileCleanup: UnreferencedFileCleanup
  ): Option[ClusterManagementAction] =
    // None when the cleanup component says orphan cleanup should not be scheduled.
    Option.when(unreferencedFileCleanup.shouldScheduleOrphanFileCleanup)(
      apply(core, "CleanupOrphanedFiles", "cleanup orphaned files")(context => unreferencedFileCleanup.cleanUpOrphans()(context))
    )
  def cleanupLeftoverUnreferencedFiles(
      core: InternalCore,
      cleaner: UnreferencedFileCleanup
  ): Option[ClusterManagementAction] =
    Option.when(cleaner.shouldScheduleLeftoverCleanup)(
      apply(core, "CleanupUnreferencedFiles", "cleanup leftover unreferenced file entries")(context => cleaner.cleanUpLeftovers()(context))
    )

  def cleanupScheduledEvents(core: InternalCore, config: MxRuntimeConfiguration): Option[ClusterManagementAction] =
    // No action is built when no cleanup age is configured.
    config.scheduledEventsCleanupAge.map { cleanupAge =>
      apply(
        core,
        "CleanupScheduledEvents",
        "cleanup old scheduled event information from the database"
      )(UserScheduledAction.cleanupScheduledEvents(core, _, cleanupAge))
    }

  def cleanupProcessedTasks(core: InternalCore, config: MxRuntimeConfiguration): Option[ClusterManagementAction] = {
    config.processedTasksCleanupAge.map { cleanupAge =>
      apply(
        core,
        "CleanupProcessedTasks",
        "cleanup old processed tasks from the database"
      )(ProcessedTask.cleanup(core, cleanupAge)(_))
    }
  }
}

abstract class ClusterManagementAction(core: InternalCore, name: String, override val description: String)
  extends ManagementAction {

  /**
   * For example ClusterManagement-UnblockUsers; this name keys both the periodic registration and
   * the task lookup in existsAlready.
   */
  protected[system] val qualifiedName = "ClusterManagement-" + name

  protected val logger: ILogNode = core.getLogger("Core")

  override def schedule(initialDelay: FiniteDuration, period: FiniteDuration): Unit = {
    // Each period calls executeWithLogging with the context the core supplies.
    core.registerPeriodicAction(qualifiedName, initialDelay, period, { context: IContext =>
      executeWithLogging(context)
    })
  }

  override def toString = s"cluster management action: $description"

  /**
    * Checks whether a task for this action is already queued; if more than one exists, all but one are deleted.
    *
    * @return true if the action already exists, false otherwise.
    */
  protected def existsAlready(context: IContext): Boolean = {
    // Matches tasks in the scheduled events queue whose user action name equals this action's
    // qualified name.
    val existingTasks = core.retrieveXPathQuery(context, s"//${Task.Entity}" +
      s"[${Task.Attr.QueueName}='${TaskQueueManager.ScheduledEventsQueue.name}']" +
      s"[${Task.Attr.UserActionName}='$qualifiedName']")
    existingTasks.size() match {
      case 0 =>
        false // Nothing to do.
      case 1 =>
        true // Already exists.
      case count =>
        // Abnormal situation.
        logger.warn(s"Too many ($count) cluster management actions found for action '$qualifiedName'; deleting all but 1.")
        // Takes the first task out of the list so it survives and deletes the rest; for example, 3
        // found leaves 1.
        existingTasks.remove(0)
        core.delete(context, existingTasks)
        true
    }
  }

}
