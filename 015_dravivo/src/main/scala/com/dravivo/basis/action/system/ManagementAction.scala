package com.dravivo.basis.action.system

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal

/**
  * A periodically scheduled management action that logs its progress and
  * logs a warning in case of errors.
  */
trait ManagementAction {
  protected val logger: ILogNode
  val description: String

  /**
   * Schedules the action with the given initial delay and period.
   */
  def schedule(initialDelay: FiniteDuration, period: FiniteDuration): Unit

  /**
   * What the management action needs to do.
   * @param context the context in which the action needs to be performed
   */
  protected def execute(context: IContext)

  /**
   * Executes the <CODE>execute(IContext)</CODE> with additional logging. This methods shouldn't catch Errors.
   * @param context the context in which the action needs to be performed
   */
  private [system] def executeWithLogging(context: IContext) {
    try {
      logger.debug(s"Performing $this.")
      this.execute(context)
      logger.debug(s"Completed $this.")
    } catch {
      // The interrupt flag is restored rather than logged as a failure. NonFatal does not match
      // InterruptedException, so it needs its own case.
      case e: InterruptedException =>
        Thread.currentThread().interrupt()
      // Fatal throwables are not caught and propagate to the caller.
      case NonFatal(e) =>
        logger.warn(s"Failed $this.", e)
    }
  }
}
