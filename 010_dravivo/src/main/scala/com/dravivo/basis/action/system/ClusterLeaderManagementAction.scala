/*
 * Runs the cluster leader's periodic housekeeping as a core action under a system context. execute
 * calls its steps in a fixed order: persistent session cleanup, expiry of killed sessions, removal
 * of stale XAS instances, unblocking of blocked users, and orphan file cleanup. It sends
 * ClusterManagementExecuting only after every earlier step has returned. Instance removal and user
 * unblocking catch failures per item, log them, and go on with the rest.
 */
package com.dravivo.basis.action.system

import java.sql.SQLTimeoutException
import com.dravivo.basis.action.system.ClusterLeaderManagementAction.KilledSessionTimeout
import com.dravivo.basis.actionmanagement.UserScheduledAction
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.event.EventConstants.ClusterManagementExecuting
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TaskQueueManager
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.JSONObject
import com.dravivo.util.Exceptions
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

object ClusterLeaderManagementAction {

  /**
   * Age passed to expireKilledSessions on every run. It is package-visible so other code in the
   * system package can use the same value.
   */
  private[system] val KilledSessionTimeout: FiniteDuration = 4.minutes

}

class ClusterLeaderManagementAction(
    val component: LocalComponent,
    unreferencedFileCleanup: UnreferencedFileCleanup
) extends CoreAction[Unit](
      component.createSystemContext()
    ) {
  // Tags the action's meta info with its type name.
  setMetaInfo(new JSONObject().put("type", "ClusterLeaderManagementAction"))

  private val core: InternalCore = component.core
  private val logger: ILogNode = this.core.getLogger("Core")

  private val queueManager: TaskQueueManager = this.component.queueManager

  override def execute(): Unit = {
    this.logger.debug("Performing cluster leader management actions.")
    this.checkSessionsTimeout()
    // Uses the fixed four-minute timeout rather than a configured value.
    this.component.sessionManager.expireKilledSessions(KilledSessionTimeout)
    this.checkXASInstancesTimeout()
    this.unblockBlockedUser()
    // The system context goes in the second parameter list.
    this.unreferencedFileCleanup.cleanUpOrphans()(this.getContext)
    this.logger.debug("Completed all cluster leader management actions.")
    this.component.runtime.sendEvent(ClusterManagementExecuting)
  }

  private def checkSessionsTimeout(): Unit = {
    this.component.sessionManager.cleanupPersistentSessions(this.getContext)
  }

  private def checkXASInstancesTimeout(): Unit = {
    // Deletes one expired instance and catches every Exception, so a failure here never stops the
    // loop in the caller.
    def deleteInstance(xasId: String, expiredInstance: IDravivoObject): Unit = {
      try {
        this.logger.info(s"XAS instance '$xasId' expired, removing this instance now.")
        // Marks the instance's running scheduled actions as stopped before its record is deleted.
        UserScheduledAction.markRunningActionsStopped(
          this.core,
          this.getContext,
          expiredInstance.getId
        )
        this.core.delete(
          this.getContext,
          this.component.configuration.getClusterManagerQueryTimeout,
          expiredInstance
        )
        this.logger.debug(s"Successfully removed XAS instance '$xasId'.")
      } catch {
        case e: Exception =>
          // Searches e for an SQLTimeoutException. Option turns a null result into None, which
          // selects the generic lock-or-transaction message.
          val timeoutException = Exceptions.findException(e, classOf[SQLTimeoutException])
          Option(timeoutException) match {
            case Some(_) =>
              this.logger.error(
                s"Cluster manager failed to expire XAS instance '$xasId' " +
                  "because of a query timeout. Probably there are many " +
                  "System.ScheduledEventInformation occurrences associated to this " +
                  "instance in the database. " +
                  "Please remove these System.ScheduledEventInformation objects " +
                  "or increase the time out for cluster manager database queries " +
                  "by configuring the custom setting 'ClusterManagerQueryTimeout' (seconds) to a higher value than the current " +
                  this.component.configuration.getClusterManagerQueryTimeout + ".",
                e
              )
            case None =>
              this.logger.error(
                s"Cluster manager failed to expire XAS instance '$xasId', " +
                  "probably caused by a lock or running transaction " +
                  "on the database.",
                e
              )
          }
      }
    }

    // An instance counts as stale after two action intervals without an update. For example, with
    // the clock at 1000000 and an interval of 300000, the cutoff is 400000, so only rows whose
    // LastUpdate is below 400000 match.
    val expirationTime = System.currentTimeMillis - this.component.configuration.getClusterManagerActionInterval * 2L
    val xpath = "//System.XASInstance[LastUpdate < " + expirationTime + "]"
    this.core
      .retrieveXPathQuery(this.getContext, xpath)
      .asScala
      .map(instance =>
        (instance.getValue(this.getContext, "XASId").asInstanceOf[String], instance)
      )
      .filterNot { case (xasId, _) =>
        // Leaves out this node's own instance, so the leader never deletes itself.
        xasId == this.core.getXASId
      }
      .foreach { case (xasId, instance) =>
        deleteInstance(xasId, instance)
        // Runs even when deleteInstance failed, because that method catches its own errors.
        this.queueManager.nodeExpired(this.getContext, xasId)
      }
  }

  private def unblockBlockedUser(): Unit = {
    this.core
      .retrieveXPathQuery(this.getContext, "//System.User[Blocked = true()]")
      .asScala
      .foreach(blockedUser =>
        try {
          // Clears the failed login count together with the Blocked flag, so the user starts again
          // from zero attempts.
          blockedUser.setValue(this.getContext, "FailedLogins", 0)
          blockedUser.setValue(this.getContext, "Blocked", false)
          // Commits without firing events and within the cluster manager's query timeout.
          this.core.commitWithoutEvents(
            this.getContext,
            blockedUser,
            this.component.configuration.getClusterManagerQueryTimeout
          )
          this.logger.info(s"Unblocked user '${blockedUser.getValue(this.getContext, "Name")}'")
        } catch {
          // A failure for one user is logged and the loop moves on to the next user.
          case e: Exception =>
            this.logger.error(
              s"Cluster manager failed to unblock user '${blockedUser.getValue(
                  this.getContext,
                  "Name"
                )}',\n                 | probably caused by a lock or running transaction on the user table.".stripMargin,
              e
            )
        }
      )
  }
}
