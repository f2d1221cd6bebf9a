/*
 * Keeps registered observers in a list and, on notification, calls each in registration order with
 * the same context and properties.
 */
package com.dravivo.basis.action.observer

import scala.collection.mutable.ListBuffer
import com.dravivo.basis.action.Context

trait ContextObservable {
  private val contextObservers = ListBuffer.empty[ContextObserver]

  def registerContextObserver(contextObserver: ContextObserver): Unit = synchronized {
    contextObservers += contextObserver
  }

  // Context is still mutable
  def notifyObservers(context: Context, contextProperties: ContextProperties) = synchronized {
    // Runs under the same lock as registration, so a concurrent registration waits until every
    // observer has run.
    contextObservers foreach { _.onContextInitialized(context, contextProperties) }
  }

}
