/*
 * Observer that, when notified, copies the request and response from the properties onto the
 * context.
 */
package com.dravivo.basis.action.observer

import com.dravivo.basis.action.Context

class ContextEnricher extends ContextObserver {

  override def onContextInitialized(context: Context, contextProperties: ContextProperties) {
    context.setRuntimeRequest(contextProperties.request)
    context.setRuntimeResponse(contextProperties.response)
  }

}
