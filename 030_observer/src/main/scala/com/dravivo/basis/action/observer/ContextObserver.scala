/*
 * Callback that ContextObservable.notifyObservers invokes on each registered observer.
 */
package com.dravivo.basis.action.observer

import com.dravivo.basis.action.Context

trait ContextObserver {
  def onContextInitialized(context: Context, contextProperties: ContextProperties)
}
