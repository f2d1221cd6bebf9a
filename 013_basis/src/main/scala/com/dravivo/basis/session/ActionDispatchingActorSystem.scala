/*
 * Blocking front end to the DispatchSupervisor actor. handleAction asks it with an ExecuteAction
 * and waits for the reply, while collection and teardown requests are sent without waiting.
 */
package com.dravivo.basis.session

import java.util.UUID

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

class ActionDispatchingActorSystem(component: LocalComponent, system: ActorSystem) extends ActionDispatching {

  /**
   * The actor is named, so Akka rejects a second instance created on the same ActorSystem because
   * the name is already taken.
   */
  val dispatchSupervisor = system.actorOf(Props(classOf[DispatchSupervisor], component), "dispatchSupervisor")

  def handleAction[R](context: IContext, execute: () => R): R = {
    require(context != null, "Context should not be null.")
    sendAction(ExecuteAction(context, execute))
  }

  private def sendAction[R](executeAction: ExecuteAction[R]): R = {
    implicit val timeout = Timeout(7 days)

    val future = dispatchSupervisor ? executeAction

    // Blocks the calling thread for up to seven days. If the Worker replies with Status.Failure,
    // Await rethrows that exception here.
    val actionResponse = Await.result(future, timeout.duration).asInstanceOf[ExecuteActionResponse[R]]

    actionResponse.result
  }

  def collectGarbage(sessionId: UUID): Unit = {
    require(sessionId != null, "Session should not be null.")
    dispatchSupervisor ! StartGarbageCollect(sessionId)
  }

  def destroyDispatcher(sessionId: UUID) = {
    require(sessionId != null, "Session should not be null.")
    dispatchSupervisor ! DestroyDispatcher(sessionId)
  }

}
