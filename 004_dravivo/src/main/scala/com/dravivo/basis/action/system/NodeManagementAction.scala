/*
 * Defines housekeeping actions for a cluster node and builds the concrete ones. The abstract class
 * swaps in a new system context for each run, hands it to executeWithLogging, and restores the
 * previous context afterwards. The companion's apply turns a plain function into an action. Most
 * factories are one-line wrappers around heartbeat, file cleanup, session expiry, rate-limiter
 * cleanup and license checks. cleanupXASInstances is the exception: it finds stale instance
 * records, deletes each one that is not the current node, and then tells the task queue about it.
 */
package com.dravivo.basis.action.system

import scala.language.postfixOps

import java.sql.SQLTimeoutException
import com.dravivo.basis.actionmanagement.UserScheduledAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.impl.NodeManagement
import com.dravivo.basis.session.SessionManager
import com.dravivo.basis.util.license.LicenseUtil
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TaskQueueManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.JSONObject
import com.dravivo.util.ContextUtil.RichContext
import com.dravivo.util.{Exceptions, InvalidRequestLimiterManager}
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

abstract class NodeManagementAction(core: InternalCore, override val description: String)
  extends CoreAction[Unit](core.createSystemContext()) with ManagementAction {

  protected val logger: ILogNode = core.getLogger("Core")

  // Puts the type and description into the metadata as JSON.
  setMetaInfo(new JSONObject().put("type", "NodeManagementAction").put("description", description))

  /**
   * Each run gets a fresh system context rather than reusing the one made at construction. The
   * finally block puts the previous context back even when the action throws.
   */
  override def execute(): Unit = {
    val oldContext = getContext
    val context = core.createSystemContext()
    setContext(context)
    try {
      executeWithLogging(context)
    } finally {
      setContext(oldContext)
    }
  }

  /**
   * Scheduling is handed entirely to core, which is passed this action with both durations.
   */
  override def schedule(initialDelay: FiniteDuration, period: FiniteDuration): Unit =
    core.scheduleWithFixedDelay(this, initialDelay, period)

  override def toString = s"node management action: $description"
}

object NodeManagementAction {

  /**
   * Grace period given to expireKilledSessions on every "expire sessions" run.
   */
  private[system] val KilledSessionTimeout: FiniteDuration = 4 minutes

  def apply(core: InternalCore, description: String)(f: IContext => Unit): NodeManagementAction = {
    new NodeManagementAction(core, description) {
      override def execute(context: IContext): Unit = f(context)
    }
  }

  def instanceHeartBeat(core: InternalCore, nodeManagement: NodeManagement): NodeManagementAction = {
    apply(core, "node heart-beat") { context => nodeManagement.updateXasInstance(context) }
  }

  /**
   * Returns None when no cleanup is needed, so a caller only has something to schedule when the
   * result is Some.
   */
  def cleanupUnreferencedFiles(core: InternalCore, unreferencedFileCleanup: UnreferencedFileCleanup): Option[NodeManagementAction] = {
    // Only make & schedule this action if clean up is needed
    Option.when(unreferencedFileCleanup.shouldScheduleNewFileForCurrentInstanceCleanup) {
      apply(core, "cleanup unreferenced files") { context => unreferencedFileCleanup.cleanUpNewFilesForCurrentInstance()(context) }
    }
  }

  def expireSessions(core: InternalCore, sessionManager: SessionManager): NodeManagementAction = {
    apply(core, "expire sessions") { _ =>
      // Killed sessions are expired first, then ordinary user sessions, within the same run.
      sessionManager.expireKilledSessions(KilledSessionTimeout)
      sessionManager.expireUserSessions()
    }
  }

  def cleanupRateLimiters(core: InternalCore, requestRateLimiterManager: InvalidRequestLimiterManager): NodeManagementAction = {
    apply(core, "rate limiter clean up") { _ => requestRateLimiterManager.cleanUpOutdatedLimiters() }
  }

  def checkLicenseExpiry(core: InternalCore, licenseUtil: LicenseUtil): NodeManagementAction = {
    apply(core, "check license expiry") { _ => licenseUtil.checkLicenseExpiry() }
  }

  def cleanupXASInstances(core: InternalCore, queueManager: TaskQueueManager, expiryInterval: FiniteDuration, queryTimeout: FiniteDuration): NodeManagementAction = {
    new NodeManagementAction(core, "cleanup expired nodes") {
      override def execute(context: IContext): Unit = {

        // Catches and logs every Exception, so a failed delete never reaches the caller. If an
        // SQLTimeoutException is found anywhere in the cause chain, the log points at the query
        // timeout setting; any other failure is logged as a probable lock.
        def deleteInstance(context: IContext, xasId: String, expiredInstance: IDravivoObject): Unit = {
          try {
            logger.info("XAS instance '" + xasId + "' expired, removing this instance now.")
            UserScheduledAction.markRunningActionsStopped(core, context, expiredInstance.getId)
            // toSeconds truncates, so a 1500 ms timeout is passed as 1 second.
            core.delete(context, queryTimeout.toSeconds.toInt, expiredInstance)
            logger.debug("Successfully removed XAS instance '" + xasId + "'.")
          } catch {
            case e: Exception =>
              if (Option(Exceptions.findException(e, classOf[SQLTimeoutException])).isDefined) {
                logger.error(s"Cluster manager failed to expire XAS instance '$xasId' because of a query timeout." +
                  " Probably there are many " + "System.ScheduledEventInformation" +
                  " occurrences associated to this instance in the database." +
                  " Please remove these " + "System.ScheduledEventInformation" +
                  " objects or increase the time out for cluster manager database" +
                  " queries by configuring the custom setting 'ClusterManagerQueryTimeout' (seconds) to a higher value than the current" +
                  s" ${queryTimeout.toSeconds}.", e)
              }
              else {
                logger.error("Cluster manager failed to expire XAS instance '" + xasId +
                  "', probably caused by a lock or running transaction on the database.", e)
              }
          }
        }

        // Cutoff in epoch milliseconds. For example, with now at 1,000,000 and a 60 s interval,
        // instances whose LastUpdate is below 940,000 are selected.
        val expiryTime = System.currentTimeMillis() - expiryInterval.toMillis
        val xpath = "//" + "System.XASInstance" + "[" + "LastUpdate" + " < " + expiryTime + "]"
        val xasInstances = core.retrieveXPathQuery(context, xpath).asScala
        xasInstances foreach { instance =>
          val xasId: String = instance.getValue(context, "XASId")
          // The current node's own record is skipped even if it appears stale.
          if (xasId != core.getXASId) {
            // Try discards any failure, so one bad instance does not stop the loop. Because
            // deleteInstance catches its own exceptions, nodeExpired still runs when the delete
            // failed.
            context.withTransaction { Try {
              deleteInstance(context, xasId, instance)
              queueManager.nodeExpired(context, xasId)
            }}
          }
        }
      }
    }
  }
}
