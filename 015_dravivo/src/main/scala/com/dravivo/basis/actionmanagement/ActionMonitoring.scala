/*
 * Runs an action while tagging its context with execution info, tracking it, and logging and
 * routing failures according to the execution type. monitor first stamps the context, then
 * registers a weak reference with the ExecutionTracker. It then evaluates the by-name action under
 * this object's class loader and removes the same reference in finally. Errors are logged as
 * critical and rethrown, while exceptions go through processThrowable.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.action.ContextImpl
import com.dravivo.logging.ILogManager
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType.{CLIENT, CUSTOM, SCHEDULED_EVENT, WEB_SERVICE}
import com.dravivo.systemwideinterfaces.core.{IContext => IContextJ}
import com.dravivo.util.classloading.Runner

import java.lang.ref.WeakReference

object ActionMonitoring {

  /**
   * Each call gets a fresh weak UUID as its execution id unless one is passed.
   */
  def monitor[R](contextTracker: ExecutionTracker,
                 logManager: ILogManager,
                 monitorContext: IContextJ,
                 monitorActionName: String,
                 executionType: IContextJ.ExecutionType,
                 executionId: String = RandomUuid.weakUuid().toString)
                (executeAction: => R): R = {

    def _monitorActionName(): String = s"'$monitorActionName' (execution id: $executionId, execution type: $executionType)"

    def logger = logManager.getLogNode("ActionManager")

    // Client, web service and custom executions rethrow without logging; others log the error.
    // Scheduled events swallow the exception afterwards, all other types rethrow it.
    def processThrowable(t: Throwable): R = {
      executionType match {
        case CLIENT | WEB_SERVICE | CUSTOM =>

        case _ =>
          logger.error(s"Exception in execution of monitored action ${_monitorActionName()}", t)
      }
      if (executionType != SCHEDULED_EVENT) throw t
      // Only scheduled events reach this line, so their caller gets null, or zero when R is a
      // primitive.
      null.asInstanceOf[R]
    }

    // Fails with ClassCastException unless monitorContext is a ContextImpl; this happens before
    // tracking starts.
    monitorContext.asInstanceOf[ContextImpl].setExecutionInfo(Some(executionId), executionType, Some(Thread.currentThread()))

    // The tracker holds only a weak reference, so it does not keep the context alive. The same
    // reference object must be passed to the removal call in finally.
    val contextRef = new WeakReference(monitorContext)
    try {
      contextTracker.addExecutionContext(contextRef)
      // The action runs with this class's loader as the context class loader.
      val result = Runner.withContextClassLoader(getClass.getClassLoader, () => executeAction)
      result
    } catch {
      // Must come before the Error case because NoClassDefFoundError is an Error subclass.
      case e: NoClassDefFoundError =>
        logger.critical(noClassDefFoundErrorMessage(e, _monitorActionName()), e)
        throw e

      case e: Error =>
        logger.critical(s"Error in execution of monitored action ${_monitorActionName()}", e)
        throw e

      case ex: MicroflowException =>
        processThrowable(ex)

      case ex: DravivoRuntimeException =>
        // A wrapped cause is processed instead of the wrapper. For example, a wrapped IOException
        // is logged and rethrown as the IOException.
        processThrowable(Option(ex.getCause).getOrElse(ex))

      case ex: Exception =>
        processThrowable(ex)

    } finally {
      contextTracker.removeExecutionContext(contextRef)
    }
  }

  /**
   * The error's message is reported as the missing class name.
   */
  private def noClassDefFoundErrorMessage(e: NoClassDefFoundError, actionInfo: String): String =
    s"""Error in execution of monitored action $actionInfo.
       | NoClassDefFoundError occurred for class '${e.getMessage}'. Please make sure the userlib folder of
       | your project includes the correct library which contains this class.""".stripMargin

}
