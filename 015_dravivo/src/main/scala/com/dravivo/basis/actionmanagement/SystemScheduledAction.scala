/*
 * Wraps an existing core action as a ScheduledAction. It takes the session and action name from
 * the action, and uses its class name as the label in error logs.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction}

class SystemScheduledAction(actionManager: ActionManager,
                            logManager: ILogManager,
                            action: ICoreAction[_])
    extends ScheduledAction(action.getContext.getSession,
                            actionManager,
                            logManager,
                            action.getClass.getSimpleName,
                            action.getActionName) {
  require(action != null)
  /**
   * Runs the wrapped action as given, then logs and clears the validation entries of the
   * monitoring context passed in.
   */
  override def executeScheduledAction(context: IContext): Unit = {
    actionManager.executeSync(action, true)
    handleDataValidation(context)
  }
}
