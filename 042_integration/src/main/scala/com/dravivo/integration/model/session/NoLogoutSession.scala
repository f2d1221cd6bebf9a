package com.dravivo.integration.model.session

import com.dravivo.basis.session.Session
import com.dravivo.basis.action.Context

/**
 * Session wrapper that by design does not close the
 * underlying session.
 */
case class NoLogoutSession(val session: Session) extends ILogoutSession {
  // Do not destroy the session
  override def close(): Unit = {}
  /**
   * Still works after close(), since close() leaves the wrapped session open.
   */
  override def createContext(): Context = session.createContext()
}
