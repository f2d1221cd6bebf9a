/*
 * Puts a microflow call on a named task queue instead of running it. The arguments are evaluated
 * at once in the caller's scope. The queued call later runs under the caller's context or a new
 * system context, and the calling microflow gets an empty result.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.model.queues.ModelQueueRetry
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Puts the call of another microflow on a task queue and returns nothing to the calling microflow.
 */
class BackgroundMicroflowAction(component: LocalComponent, microflowName: String,
                                parameterMappings: scala.collection.Map[String, MxExpressionImpl],
                                queueName: String,
                                val queueRetry: Option[ModelQueueRetry],
                                val useSystemContext: Boolean)
  extends CallMicroflowAction(component, microflowName, parameterMappings, None) {

  override def name: String = "EnqueueMicroflow"

  override def execute(microflow: Microflow): ReturnValue = {
    val callerContext: IContext = microflow.getContext
    // Each expression is evaluated once, when the call is queued, against the caller's variables;
    // a mapping with a null expression passes DravivoValue.empty.
    val params = parameterMappings.map { case (paramName, expression) =>
      paramName -> Option(expression).fold(DravivoValue.empty)(_.evaluate(callerContext, microflow.getScope.getVariables))
    }.toMap
    // When useSystemContext is set, a freshly created system context replaces the caller's context
    // for the queued run.
    val context = if (useSystemContext) component.createSystemContext() else callerContext
    component.core.microflowCall(microflowName).withParamValues(params).withRetry(queueRetry).executeInBackground(context, queueName)
    Result.empty
  }
}
