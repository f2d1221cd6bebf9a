/*
 * Two microflow actions that pick a branch by producing the value "$gatewayOutput". GatewayAction
 * gets that value in one of two ways, depending on the split condition. An expression split
 * evaluates the rule expression against the calling microflow's variables. A rule split runs a
 * named sub-microflow, with arguments taken from the parameter mappings. InheritanceSplitAction
 * instead yields the type name of the object held in a variable.
 */
package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DravivoValue, ObjectValue, StringValue}
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl

class GatewayAction(component: LocalComponent, splitCondition: ModelSplitCondition,
                    ruleExpr: MxExpressionImpl, subMicroflowName: String,
                    paramMappings: collection.Map[String, MxExpressionImpl])
  extends MicroflowAction {

  override def name = "Gateway"

  /**
   * The rule expression's variables count as inputs only when an expression is present, because a
   * rule split can be built without one.
   */
  override def inputVariableNames = {
    if (ruleExpr != null) {
      (paramMappings.values.flatMap(_.referencedVariables) ++ ruleExpr.referencedVariables).toSet
    }
    else {
      paramMappings.values.flatMap(_.referencedVariables).toSet
    }
  }

  override def inputConstants = {
    Map[String, Object](
      "microflowStructure" -> subMicroflowName,
      "ruleExpression" -> ruleExpr,
      "parameterMapping" -> paramMappings,
      "exclusiveSplitType" -> splitCondition
    )
  }

  override def outputVariableName = Some("$gatewayOutput")

  override def execute(microflow: Microflow) = {
    val context = microflow.getContext

    // Only expression and rule split conditions are handled here.
    splitCondition match {
      case _: ModelExpressionSplitCondition =>
        Result(ruleExpr.evaluate(context, microflow.getScope.getVariables))
      // A new microflow is built from the named structure, its parameters are bound, and then it
      // runs synchronously on the core.
      case _: ModelRuleSplitCondition =>
        val ruleMicroflowStructure = component.microflowEngine.getMicroflowStructure(subMicroflowName)

        val ruleMicroflow = new MicroflowImpl(component, context, ruleMicroflowStructure, false, true)

        ruleMicroflowStructure.inputParameters foreach { subMicroflowInputParameter =>
          val inputParameterName = subMicroflowInputParameter.name
          // Every input parameter of the sub-microflow needs an entry in paramMappings, because
          // Map.apply throws when a key is missing.
          val argExpression = paramMappings(inputParameterName)
          // Arguments are evaluated in the caller's context and scope, not in the sub-microflow's.
          val argValue = argExpression.evaluate(context, microflow.getScope.getVariables)
          ruleMicroflow.getScope.setVariable(inputParameterName, argValue)
        }

        // Whatever object the rule microflow returns is wrapped into a DravivoValue and becomes
        // the gateway output.
        Result(DravivoValue(component.core.executeSync[AnyRef](ruleMicroflow)))
    }
  }

}

class InheritanceSplitAction(superObjectVariableName: String) extends MicroflowAction {

  override def name = "Gateway"

  override def inputVariableNames = Set(superObjectVariableName)

  override def outputVariableName = Some("$gatewayOutput")

  override def execute(microflow: Microflow) =
    // An empty object variable yields an empty value instead of a type.
    microflow.getScope.getVariable(superObjectVariableName) match {
      case Some(objectValue: ObjectValue) if objectValue.value != null => Result(StringValue.of(objectValue.value.getType))
      // An absent variable, or one holding something other than an object, also yields an empty
      // result.
      case _ => Result.empty
    }

}
