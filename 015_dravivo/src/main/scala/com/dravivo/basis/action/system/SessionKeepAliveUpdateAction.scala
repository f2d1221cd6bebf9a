/*
 * Runs session keep-alive as a core action in the component's system context; each execute builds
 * a new SessionKeepAlive with the component and the "Core" logger.
 */
package com.dravivo.basis.action.system

import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.logging.ILogNode
import org.json.JSONObject

class SessionKeepAliveUpdateAction(val component: LocalComponent) extends CoreAction[Unit](component.createSystemContext()) {
  setMetaInfo(new JSONObject().put("type", "NodeManagementAction"))

  private val core: InternalCore = component.core
  private val logger: ILogNode = core.getLogger("Core")

  def execute(): Unit = {
    new SessionKeepAlive(component, logger).keepAlive()
  }
}
