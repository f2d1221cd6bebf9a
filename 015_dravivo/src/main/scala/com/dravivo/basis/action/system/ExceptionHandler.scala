/*
 * Sweeps the action manager's futures under a system context, logging the exception of each
 * finished one and then removing it; unfinished ones stay.
 */
package com.dravivo.basis.action.system

import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.core.internal.ICore
import com.dravivo.basis.actionmanagement.ActionManager
import org.json.JSONObject

class ExceptionHandler(
  actionManager: ActionManager,
  core: ICore
) extends CoreAction[Boolean](core.createSystemContext) {
  private val logger = core.getLogger("ActionManager")
  setMetaInfo(new JSONObject().put("type", "ExceptionHandler"))

  override def execute(): Boolean = {
    var index = 0
    // The index only advances past unfinished futures, so after a removal the same index is
    // checked again.
    while (index < actionManager.getFuturesSize) {
      val future = actionManager.getFuture(index)
      if (future.isDone) {
        try future.get
        catch {
          case e: Exception => logger.error("Exception in VOID action:: ", e)
        }
        actionManager.removeFuture(future)
      }
      else index += 1
    }
    true
  }
}
