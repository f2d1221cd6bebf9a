package com.dravivo.core.actionmanagement.internal

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Supplied by the runtime (one per XAS id, wired into ActionHandler.handlerFactories), so the
 * public action classes get their handlers without depending on the runtime's classes.
 */
trait HandlerFactory {
  def createCoreActionHandler(context: IContext): CoreActionHandler

  def createLoginActionHandler(params: Map[String, _ <: AnyRef]): LoginActionHandler
}
