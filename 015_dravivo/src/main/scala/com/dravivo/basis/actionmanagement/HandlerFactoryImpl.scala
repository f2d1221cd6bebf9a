/*
 * OSGi component that hands out a new handler on each call. Core action handlers get the action
 * and log managers plus the caller's context; login handlers get the runtime's main component and
 * the parameters.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.action.user.LoginActionHandlerImpl
import com.dravivo.basis.component.MxRuntime
import com.dravivo.core.actionmanagement.internal.{CoreActionHandler, HandlerFactory, LoginActionHandler}
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext
import org.osgi.service.component.annotations.{Activate, Component, Reference}

/**
 * Gives the public action classes (CoreAction, LoginAction) their runtime handlers;
 * ActionHandlerWirer registers it under the XAS id.
 */
@Component(service = Array(classOf[HandlerFactory]))
class HandlerFactoryImpl @Activate()(@Reference actionManager: ActionManager,
                                     @Reference logManager: ILogManager,
                                     @Reference runtime: MxRuntime) extends HandlerFactory {

  /**
   * A new handler per context; none are cached or shared.
   */
  override def createCoreActionHandler(context: IContext): CoreActionHandler =
    new CoreActionHandlerImpl(actionManager, logManager, context)

  /**
   * The main component is fetched from the runtime at each call, not at activation.
   */
  override def createLoginActionHandler(params: Map[String, _ <: AnyRef]): LoginActionHandler =
    new LoginActionHandlerImpl(runtime.getMainComponent, params)
}
