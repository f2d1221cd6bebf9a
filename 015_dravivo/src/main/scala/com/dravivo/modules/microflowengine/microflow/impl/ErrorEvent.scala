/*
 * A terminal node that rethrows the error last stored in the microflow scope. It does this inside
 * executeWithExceptionHandling, so the transaction is rolled back and
 * MicroflowUtil.processException receives the error. It returns None once that handler returns.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util
import java.util.UUID

import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.MicroflowUtil

import scala.jdk.CollectionConverters._

class ErrorEvent(incomingFlows: util.List[Flow], id: UUID)
  extends MicroflowObject(incomingFlows, List.empty[Flow].asJava, id)
  with ExceptionHandler {

  override def execute(microflow: MicroflowImpl): Option[MicroflowObject] = {
    executeWithExceptionHandling(() => {
      // A MicroflowException is rethrown unchanged and any other error is wrapped with the
      // context. A missing error still raises an exception.
      microflow.getScope.getLatestError match {
        case Some(cause: MicroflowException) => throw cause
        case Some(cause) => throw new MicroflowException(
          microflow.getContext(),
          cause
        )
        case None => throw new MicroflowException(
          microflow.getContext(),
          "latestError is not set"
        )
      }
    }, microflow, MicroflowUtil.processException)
    None
  }

  override def toString(): String = "Error"
}
