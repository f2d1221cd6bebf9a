/*
 * Runs one session's actions in order of arrival. Each ExecuteAction is forwarded to a fresh
 * Worker child unless a garbage collection is running. In that case the action waits with its
 * original sender until GarbageCollectDone arrives, and then the queue is replayed.
 */
package com.dravivo.basis.session

import akka.actor._
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.collection.mutable

class ActionDispatcher(sessionRef: SessionPhantomReference, component: LocalComponent) extends Actor {

  var gcRunning = false
  val actionQueue = mutable.Queue[(ActorRef, ExecuteAction[_])]()

  override def receive: Receive = {
    case executeAction: ExecuteAction[_] =>
      // Set only once a collection has actually started, so actions are held back for exactly as
      // long as a collection is running.
      if (gcRunning) {
        actionQueue.enqueue((sender(), executeAction))
      }
      else createWorker() forward executeAction
    case startGarbageCollect: StartGarbageCollect =>
      val currentExecutionsForSession = component.runtime.getCurrentExecutions(sessionRef.sessionId)
      // A collection starts only when the runtime reports no executions for this session;
      // otherwise the request is silently dropped.
      if (currentExecutionsForSession.size() == 0) {
        gcRunning = true
        createWorker() ! startGarbageCollect
      }
    case GarbageCollectDone => {
      gcRunning = false
      while (actionQueue.nonEmpty) {
        val(originalSender, request) = actionQueue.dequeue()
        // The saved sender is passed to tell so that the worker's reply reaches the original
        // asker, not this dispatcher.
        createWorker().tell(request, originalSender)
      }
    }
    case unknown => throw new DravivoRuntimeException("Unknown message: %s".format(unknown))
  }

  def createWorker(): ActorRef =
    context.actorOf(Props(classOf[Worker], sessionRef, component))
}
