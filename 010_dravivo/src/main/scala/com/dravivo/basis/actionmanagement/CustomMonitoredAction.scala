package com.dravivo.basis.actionmanagement

import com.dravivo.basis.component.MxRuntime
import com.dravivo.core.actionmanagement.CoreAction

/**
 * This variant of monitored action allows you to handle everything
 * yourself.
 * @tparam R return type of the action.
 */
trait CustomMonitoredAction[R] {

  /**
   * This is the method that actually is responsible for running the operation that is being monitored.
   * If you're writing the kind of code that is used in the executeMonitored call, you should do so
   * in this method.
   * @param runtime the `MxRuntime` in which the operation that is being monitored is running. This can be
   *                used to simplify writing of new action monitors
   * @param f operation being monitored.
   */
  def monitor(runtime : MxRuntime, f : () => R) : R
}

/**
 * Decides how a CoreAction is handed to a CustomMonitoredAction, including when its call runs.
 */
trait CustomActionMonitor {
  def run[R](monitoredAction : CustomMonitoredAction[R], runtime : MxRuntime, action : CoreAction[R]) : R
}

/**
 * Must be implemented by core actions that want to use custom behavior
 */
trait ActionWithCustomActionMonitor {
  /**
   * Returns the monitor that runs this action in place of DefaultActionMonitor.
   */
  def getCustomActionMonitor() : CustomActionMonitor
}

object DefaultActionMonitor extends CustomActionMonitor {
  def run[R](monitoredAction: CustomMonitoredAction[R], runtime: MxRuntime, action: CoreAction[R]): R = {
    // The call is wrapped in a function so that the monitor decides when, and whether, the action
    // runs.
    monitoredAction.monitor(runtime, () => action.call())
  }
}
