/*
 * Routes actions and garbage collection per session. Clustered configurations run actions
 * directly, while others go through an actor system.
 */
package com.dravivo.basis.session

import java.util.UUID

import akka.actor.ActorSystem
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IContext

trait ActionDispatching {

  def handleAction[R](context: IContext, execute: () => R): R

  def collectGarbage(sessionId: UUID): Unit

  def destroyDispatcher(sessionId: UUID)

}

object ActionDispatching {

  def apply(component: LocalComponent, system: ActorSystem): ActionDispatching =
    if (component.configuration.isClustered) new NoActionDispatching()
    else new ActionDispatchingActorSystem(component, system)

}
