package com.dravivo.integration.model.session

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.action.Context

case class SystemSession(core: InternalCore) extends ILogoutSession {
  // Nothing to release for a system context
  override def close(): Unit = {}
  /**
   * Each call delegates to the core; close() never affects these contexts.
   */
  override def createContext(): Context = core.createSystemContext()
}
