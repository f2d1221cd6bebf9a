/*
 * Actions run immediately on the calling thread, and collection and teardown do nothing.
 */
package com.dravivo.basis.session

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IContext

class NoActionDispatching extends ActionDispatching {

  def handleAction[R](context: IContext, execute: () => R): R =
    execute()

  def collectGarbage(sessionId: UUID): Unit = {}

  def destroyDispatcher(sessionId: UUID) = {}

}
