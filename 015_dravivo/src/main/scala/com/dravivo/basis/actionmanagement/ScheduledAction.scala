/*
 * Gives scheduled jobs a Runnable base. run creates a SCHEDULED_EVENT context from the session and
 * runs the subclass hook executeScheduledAction inside ActionMonitoring.monitor under a fresh
 * random id. Any Throwable is logged under name instead of escaping. Subclasses can call
 * handleDataValidation to turn leftover validation entries into warnings.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.logging.ILogManager
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.{IContext, ISession}

import scala.jdk.CollectionConverters._

/**
  * Runs a scheduled action under [[ActionMonitoring]], logging failures instead of propagating them.
  */
abstract class ScheduledAction(session: ISession,
                               actionManager: ActionManager,
                               logManager: ILogManager,
                               name: String,
                               actionName: String)
    extends Runnable {

  protected val logger = logManager.getLogNode("ActionManager")

  final override def run(): Unit = {
    try {
      val monitoringContext =
        session.createContext(IContext.ExecutionType.SCHEDULED_EVENT)

      ActionMonitoring.monitor(
        actionManager,
        logManager,
        monitoringContext,
        actionName,
        IContext.ExecutionType.SCHEDULED_EVENT,
        RandomUuid.weakUuid().toString
      )(executeScheduledAction(monitoringContext))
    } catch {
      // Catching Throwable rather than Exception keeps errors from reaching the thread that runs
      // this Runnable.
      case t: Throwable =>
        logger.error(s"Error occurred while running scheduled event '$name'", t)
    }
  }

  protected def handleDataValidation(context: IContext): Unit = {
    context.getDataValidationList.asScala
      .foreach { dvInfo: DataValidationInfo =>
        logger.warn(
          s"Validation failed for object '${dvInfo.guid()}' after execution of microflow '$actionName': ${dvInfo.errorFields()}"
        )
      }
    // Clearing after logging stops a later call from reporting the same entries again.
    context.getDataValidationList.clear()
  }

  protected def executeScheduledAction(context: IContext): Unit
}
