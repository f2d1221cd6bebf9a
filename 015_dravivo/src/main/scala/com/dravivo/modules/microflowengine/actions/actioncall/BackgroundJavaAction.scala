/*
 * Queues a named user action to run in the background instead of running it inline. Each declared
 * parameter is evaluated against the running microflow's context and scope and converted to its
 * declared type. The values, an optional retry policy and the queue name then go to the core's
 * action-call builder. The microflow carries on at once with an empty result, since the declared
 * return type is nothing.
 */
package com.dravivo.modules.microflowengine.actions.actioncall

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.DravivoValue
import com.dravivo.model.queues.ModelQueueRetry
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.JavaActionParameterValue
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.core.IDataType

class BackgroundJavaAction(component: LocalComponent,
                           actionName: String,
                           parameterTypes: Seq[(String, IDataType)],
                           parameterMapping: Map[String, JavaActionParameterValue],
                           queueName: String,
                           val queueRetry: Option[ModelQueueRetry] = None,
                           val useSystemContext: Boolean)
  extends JavaAction(actionName, parameterTypes, parameterMapping, DataType.nothing) {
  override def name: String = "EnqueueJavaAction"

  override def doExecute(microflow: Microflow): Result = {
    // One entry per parameterTypes, in order. A parameter without a mapping, or whose value is a
    // Left, becomes DravivoValue.empty, so positions stay aligned.
    val parameters = for ((paramName, paramType) <- parameterTypes) yield {
      parameterMapping.get(paramName) flatMap (param => {
        val paramValue = param.getValue(microflow.getContext, microflow.getScope.getVariables)
        paramValue.toOption map (value => convertValue(value, paramType.getType))
      }) getOrElse DravivoValue.empty
    }

    // This choice decides which context binds the parameter values and which one the job is queued
    // under, so with useSystemContext both use a fresh system context instead of the caller's.
    val context = if (useSystemContext) component.createSystemContext else microflow.getContext
    component.core
      .userActionCall(actionName)
      .withParamValues(context, parameters)
      .withRetry(queueRetry)
      .executeInBackground(context, queueName)

    // Nothing from the queued job flows back into the microflow, so no output variable is ever
    // set.
    Result.empty
  }
}
