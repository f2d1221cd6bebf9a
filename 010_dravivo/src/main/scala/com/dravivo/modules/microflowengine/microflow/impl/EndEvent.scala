/*
 * Terminates a microflow by evaluating the end node's optional return expression against the
 * microflow's context and current scope variables, then storing the outcome as its return value.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util

import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Result

import scala.jdk.CollectionConverters._

/**
 * It is built with an empty outgoing flow list, so execution stops at this node.
 */
class EndEvent(incomingFlows:util.List[Flow], id:java.util.UUID, val returnValueExpr:Option[MxExpressionImpl]) extends MicroflowObject(incomingFlows, List().asJava, id) with ExceptionHandler {
  def this( incomingFlows:util.List[Flow], id:java.util.UUID) = {
    this(incomingFlows, id, None)
  }
  override def execute(microflow:MicroflowImpl): Option[MicroflowObject] = {
    def setReturnValue = {
      // With no expression, returnValue is None and Result stores the empty value.
      val returnValue = returnValueExpr.map(_.evaluate(Some(microflow.getContext), microflow.getScope.getVariables))
      microflow.setReturnValue(Result(returnValue))
    }
    // Evaluation failures go through the inherited exception handling with
    // MicroflowUtil.processException.
    executeWithExceptionHandling(() => setReturnValue, microflow, MicroflowUtil.processException(_, _))
    // Returning None means there is no next object to run.
    Option.empty
  }

  override def hasNext: Boolean = false

  override def toString(): String = "End"
}
