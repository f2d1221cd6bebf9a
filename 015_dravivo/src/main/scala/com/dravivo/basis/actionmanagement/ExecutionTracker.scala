/*
 * Keeps a set of running execution contexts, held as weak references, so that a caller can run a
 * block only once no tracked execution remains. Callers add a context when its run starts and
 * remove it when the run ends. Every access locks the set's own monitor. When a removal leaves the
 * set empty, it wakes the threads that are waiting in withoutExecutions.
 */
package com.dravivo.basis.actionmanagement

import java.lang.ref.WeakReference

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.concurrent.duration.Deadline
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters.SetHasAsScala
import scala.util.Failure
import scala.util.Success
import scala.util.Try

trait ExecutionTracker {

  def logger: ILogNode

  /**
   * WeakReference does not override equals, so a remove only succeeds when given the same
   * reference object that was added.
   */
  private val currentExecutions: java.util.Set[WeakReference[IContext]] = new java.util.HashSet[WeakReference[IContext]]()

  // Keeps track of which execution contexts are currently running
  def addExecutionContext(contextRef: WeakReference[IContext]): Unit =
    currentExecutions.synchronized(currentExecutions.add(contextRef))

  def removeExecutionContext(contextRef: WeakReference[IContext]): Unit =
    currentExecutions.synchronized {
      currentExecutions.remove(contextRef)
      if (currentExecutions.isEmpty) {
        currentExecutions.notifyAll()
      }
    }

  def getCurrentExecutions: Set[WeakReference[IContext]] = currentExecutions.synchronized(
    currentExecutions.asScala.toSet
  )

  /**
   * The monitor is still held while block runs, so no context can be added during it. For example,
   * waitTime 1s and maxWaitTime 5s give about five warnings before a Failure.
   */
  def withoutExecutions(waitTime: FiniteDuration, maxWaitTime: FiniteDuration)(block: () => Unit): Try[Unit] =
    currentExecutions.synchronized {
      val deadline = Deadline.now + maxWaitTime

      try {
        while (deadline.hasTimeLeft() && !currentExecutions.isEmpty) {
          logger.warn(
            s"Cannot update the application model because some actions are still running. Waiting ${waitTime.toString()} for them to finish."
          )
          // wait releases the monitor, which lets removeExecutionContext run and call notifyAll.
          currentExecutions.wait(waitTime.toMillis)
        }

        if (currentExecutions.isEmpty) {
          block()
          Success(())
        } else {
          Failure(
            new IllegalStateException(
              s"Some monitored actions where still executing after waiting ${maxWaitTime.toString()}."
            )
          )
        }
      } catch {
        case e: InterruptedException => Failure(e)
      }
    }

}

object ExecutionTracker {

  object WeakIContextReference {
    /**
     * This matches only while the context has not been garbage collected.
     */
    def unapply(weakReference: WeakReference[IContext]): Option[IContext] =
      Option(weakReference.get())
  }

}
