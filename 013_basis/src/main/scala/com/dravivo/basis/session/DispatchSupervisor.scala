/*
 * Keeps one ActionDispatcher child per session id, creating it on that session's first
 * ExecuteAction and routing later messages to it by id. Using forward keeps the original asker as
 * sender, so replies bypass the supervisor. Collection requests for sessions with no dispatcher
 * are ignored.
 */
package com.dravivo.basis.session

import java.util.UUID

import akka.actor.{Actor, ActorRef, PoisonPill, Props}
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class DispatchSupervisor(component: LocalComponent) extends Actor {

  /**
   * Read and changed only inside receive, so actor message handling serializes every access.
   */
  private var dispatchersBySession = Map.empty[UUID, ActorRef]

  override def receive = {
    case executeAction: ExecuteAction[_] =>
      val session = executeAction.context.getSession
      val dispatcherForSession =
        if (dispatchersBySession.contains(session.getId)) {
          dispatchersBySession(session.getId)
        } else {
          // If the context holds a session of a type other than Session, this cast throws.
          val sessionPhantomRef = SessionFactory.createPhantomReference(session.asInstanceOf[Session], component)
          val dispatcherForSession = context.actorOf(Props(classOf[ActionDispatcher], sessionPhantomRef, component))
          dispatchersBySession += session.getId -> dispatcherForSession
          dispatcherForSession
        }
      dispatcherForSession forward executeAction
    case startGarbageCollect: StartGarbageCollect =>
      if (dispatchersBySession.contains(startGarbageCollect.sessionId)) {
        val dispatcher = dispatchersBySession(startGarbageCollect.sessionId)
        dispatcher forward startGarbageCollect
      }
    case DestroyDispatcher(sessionId) =>
      if (dispatchersBySession.contains(sessionId)) {
        dispatchersBySession(sessionId) ! PoisonPill
        dispatchersBySession -= sessionId
      }
    case unknown => throw new DravivoRuntimeException("Unknown message: %s".format(unknown))
  }

}
