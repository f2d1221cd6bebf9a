/*
 * Runs a login and gives its ISession; HandlerFactory.createLoginActionHandler makes it.
 */
package com.dravivo.core.actionmanagement.internal

import com.dravivo.systemwideinterfaces.core.ISession

trait LoginActionHandler {
  @throws[Exception]
  def executeAction(): ISession
}
