/*
 * Wraps a Session so that closing it, for example with Using, logs that session out through the
 * core.
 */
package com.dravivo.integration.model.session

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.Session
import com.dravivo.core.internal.ICore

case class AutoLogoutSession(session: Session, core: ICore) extends ILogoutSession {
  override def close(): Unit = core.logout(session)

  override def createContext(): Context = session.createContext
}
