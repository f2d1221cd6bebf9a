/*
 * Runs a named microflow or user action on a schedule and records each run as a
 * System.ScheduledEventInformation object. logExecution commits that record as Running before the
 * action starts. Afterwards it sets Completed or Error, adds an end time and commits again. The
 * companion helpers mark one node's Running records as Stopped and delete Completed records older
 * than a given age.
 */
package com.dravivo.basis.actionmanagement

import java.util.Date

import com.dravivo.basis.actionmanagement.UserScheduledAction._
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.core.CoreException
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.apache.commons.lang3.StringUtils

import scala.concurrent.duration.FiniteDuration

/**
  * Basic implementation for a scheduled event that allows to execute either a microflow or a java action
  */
class UserScheduledAction(
    cm: LocalComponent,
    logManager: ILogManager,
    name: String,
    description: String,
    actionName: String)
  extends ScheduledAction(cm.sessionManager.getScheduledEventSession, cm.actionManager, logManager, name, actionName) {

  // Construction fails with IllegalArgumentException when actionName is null, empty or only
  // whitespace.
  require(!StringUtils.isBlank(actionName), "Action name should not be empty")

  override def executeScheduledAction(context: IContext): Unit = {
    logExecution(cm.core, context, name, description, cm.runtime.getInstanceId) {
      // A name found among the store's microflows runs as a microflow; any other name is run as a
      // user action.
      if (cm.store.microflows.contains(actionName)) cm.core.microflowCall(actionName).execute(context)
      else cm.core.userActionCall(actionName).execute(context)

      // This runs inside logExecution, so an exception thrown here also marks the record as Error.
      handleDataValidation(context)
    }
  }
}

object UserScheduledAction {
  private val isRunning = "Status = 'Running'"

  /**
   * The action is passed by name, so it is evaluated only after the Running record has been
   * committed.
   */
  def logExecution[A](core: InternalCore, context: IContext, name: String, description: String, nodeId: IDravivoIdentifier)(action: => A): A = {
    val infoObject = core.instantiate(context, "System.ScheduledEventInformation")

    infoObject.setValue(context, "Name", name)
    infoObject.setValue(context, "Description", description)
    infoObject.setValue(context, "StartTime", new Date)
    infoObject.setValue(context, "Status", "Running")
    infoObject.setValue(context, "System.ScheduledEventInformation_XASInstance", nodeId)

    commit(infoObject, core, context)

    // Only an Exception sets Error before being rethrown; the finally block sets EndTime and
    // commits in every case.
    try {
      val result = action
      infoObject.setValue(context, "Status", "Completed")
      result
    }
    catch {
      case e: Exception =>
        infoObject.setValue(context, "Status", "Error")
        throw e
    }
    finally {
      infoObject.setValue(context, "EndTime", new Date)
      commit(infoObject, core, context)
    }
  }

  def markRunningActionsStopped(core: InternalCore, context: IContext, xasInstanceId: IDravivoIdentifier): Unit = {
    import scala.jdk.CollectionConverters._

    // The instance id is written into the XPath as a long, so an id of 5 gives
    // "System.ScheduledEventInformation_XASInstance = 5".
    val hasXasId = "System.ScheduledEventInformation_XASInstance" + " = " + xasInstanceId.toLong
    val runningScheduledEvents = core.retrieveXPathQuery(context, "//" + "System.ScheduledEventInformation" + "[" + hasXasId + " and " + isRunning + "]").asScala
    runningScheduledEvents.foreach(_.setValue(context, "Status", "Stopped"))
    core.commit(context, runningScheduledEvents.asJava)
  }

  def cleanupScheduledEvents(core: InternalCore, context: IContext, age: FiniteDuration): Unit = {
    // The cutoff is in epoch milliseconds: a one-hour age at time T deletes Completed records
    // whose EndTime is at or before T minus 3600000.
    val ageTime = System.currentTimeMillis() - age.toMillis
    core.deleteByXPath(core.getMetaObject("System.ScheduledEventInformation"))
      .withConstraint("[" + "Status" + " = $status and " + "EndTime" + " <= $limit]")
      .withParameter("status", "Completed")
      .withParameter("limit", ageTime)
      .execute(context)
  }

  /**
   * A CoreException is logged rather than thrown, so a failed status write does not interrupt
   * logExecution.
   */
  private def commit(mxObject: IDravivoObject, core: InternalCore, context: IContext): Unit =
    try {
      core.commit(context, mxObject)
    }
    catch {
      case e: CoreException =>
        val logger = core.getLogger("ActionManager")
        val name = mxObject.getValue[String](context, "Name")
        logger.error(s"Failed to set status of scheduled event '$name' to ERROR", e)
    }
}
