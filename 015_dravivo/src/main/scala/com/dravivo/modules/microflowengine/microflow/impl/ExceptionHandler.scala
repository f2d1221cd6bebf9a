/*
 * A mixin that runs an action and, on any Exception, first rolls back the microflow context's
 * transaction and then passes the exception to the supplied handler.
 */
package com.dravivo.modules.microflowengine.microflow.impl

trait ExceptionHandler {
  def executeWithExceptionHandling(
      action: () => Unit,
      microflow: MicroflowImpl,
      handleException: (Exception, MicroflowImpl) => Unit
  ): Unit = {
    try {
      action()
    } catch {
      case e: Exception =>
        microflow.getContext().rollbackTransaction()
        handleException(e, microflow)
    }
  }
}
