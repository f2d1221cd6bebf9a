/*
 * Runs a single action or collection for a session and replies to the sender. Actions run through
 * a Runner under this class's class loader. Results return as ExecuteActionResponse and exceptions
 * as Status.Failure, so the asker's future fails with them.
 */
package com.dravivo.basis.session

import java.lang.Thread.currentThread

import akka.actor._
import com.dravivo.basis.component.LocalComponent
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.util.classloading.Runner

import scala.util.{Failure, Success, Try}

class Worker(sessionRef: SessionPhantomReference, component: LocalComponent) extends Actor {

  override def receive = {
    case executeAction: ExecuteAction[_] =>
      Try(
        new Runner[Any]() {
          def execute: Any = {
            // The current thread is registered on the context before the action runs.
            executeAction.context.setExecutionThread(currentThread())
            executeAction.execute()
          }
        }.doRunUsingClassLoaderOf(getClass)
      ) match {
          case Success(value) => sender ! ExecuteActionResponse(value)
          case Failure(e: MicroflowException) => sender ! Status.Failure(e)
          // A DravivoRuntimeException that wraps another exception is reported by its cause
          case Failure(e: DravivoRuntimeException) if e.getCause() != null => sender ! Status.Failure(e.getCause())
          case Failure(e) => sender ! Status.Failure(e)
      }
    case _: StartGarbageCollect =>
      Try(collectGarbage(sessionRef)) match {
        // This reply is what clears the dispatcher's gcRunning flag and releases its queued
        // actions.
        case Success(_) => sender ! GarbageCollectDone
        case Failure(t) => sender ! Status.Failure(t)
      }
    case unknown => throw new DravivoRuntimeException("Unknown message: %s".format(unknown))
  }

  def collectGarbage(sessionRef: SessionPhantomReference): Unit =
    GarbageCollector(component, sessionRef).collect()

}
