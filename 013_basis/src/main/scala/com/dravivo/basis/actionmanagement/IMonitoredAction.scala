/*
 * Runs a piece of work through the runtime's action dispatching, tagged with this instance's
 * execution id and type. monitor registers the context with the runtime for the whole run. In
 * finally it collects dispatching garbage for the session and unregisters the context. Errors are
 * logged as critical and rethrown. Exceptions are logged unless the type is client, web service or
 * custom, and are swallowed, giving null, only for scheduled events.
 */
package com.dravivo.basis.actionmanagement

import java.util.UUID

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.log.LogManagerConstants
import com.dravivo.systemwideinterfaces.core.IContext

import java.lang.ref.WeakReference

trait IMonitoredAction[R] {

  val monitorContext: IContext
  val monitorActionName: String
  val executionType: IContext.ExecutionType
  /**
   * The id is made once per instance, so each call to monitor on the same instance reuses it.
   */
  val executionId: String = UUID.randomUUID.toString

  def monitor(runtime: MxRuntime)(execute: () => R): R = {
    val core = runtime.getMainComponent.core
    monitorContext.setExecutionId(executionId)
    monitorContext.setExecutionType(executionType)
    // add and remove are given this same reference object.
    val contextRef = new WeakReference[IContext](monitorContext)
    try {
      runtime.addExecutionContext(contextRef)
      runtime.getActionDispatching.handleAction(monitorContext, execute)
    } catch {
      case error: Error =>
        core.getLogger(LogManagerConstants.CORE_ACTIONMANAGEMENT).critical("Error in execution of monitored action " + this, error)
        throw error
      case exception: Exception =>
        if (executionType != IContext.ExecutionType.CLIENT &&
            executionType != IContext.ExecutionType.WEB_SERVICE &&
            executionType != IContext.ExecutionType.CUSTOM) {
          core.getLogger(LogManagerConstants.CORE_ACTIONMANAGEMENT).error("Exception in execution of monitored action " + this, exception)
        }
        if (executionType == IContext.ExecutionType.SCHEDULED_EVENT) {
          //NB: swallow exception
          null.asInstanceOf[R]
        } else
          throw exception
    } finally {
      runtime.getActionDispatching.collectGarbage(monitorContext.getSession.getId)
      runtime.removeExecutionContext(contextRef)
    }
  }

  /**
   * The id and type are read from the context, which monitor sets, so before monitor runs this may
   * show the context's earlier values.
   */
  override def toString(): String = {
    "'" + monitorActionName + "' (execution id: " + monitorContext.getExecutionId + ", execution type: " + monitorContext.getExecutionType + ")"
  }

}
