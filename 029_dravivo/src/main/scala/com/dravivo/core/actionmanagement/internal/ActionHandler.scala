package com.dravivo.core.actionmanagement.internal

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.core.CoreRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

object ActionHandler {
  /**
   * Keyed by XAS id; filled by the runtime's ActionHandlerWirer once the model is loaded.
   */
  val handlerFactories = new ConcurrentHashMap[String, HandlerFactory]()

  /**
   * A Java action class "module.actions.Name" is called by its action name "module.Name".
   */
  def convertToActionName(className: String): String = {
    val i = className.lastIndexOf(".actions.")
    if (i < 0) className else className.substring(0, i) + className.substring(i + ".actions".length)
  }

  /**
   * One runtime runs per process, so the first wired factory serves every action.
   */
  def factory: HandlerFactory = {
    val factories = handlerFactories.values.iterator
    if (!factories.hasNext) throw new CoreRuntimeException("No action handler factory is registered")
    factories.next()
  }

  def createHandler(context: IContext): CoreActionHandler = factory.createCoreActionHandler(context)
}
