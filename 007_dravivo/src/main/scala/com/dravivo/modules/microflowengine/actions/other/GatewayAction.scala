package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl

class GatewayAction(component: LocalComponent, splitCondition: ModelSplitCondition,
                    ruleExpr: MxExpression, subMicroflowName: String,
                    paramMappings: collection.Map[String, MxExpression])
  extends MicroflowAction {
  import scala.collection.JavaConverters._

  override def getName = "Gateway"

  override def getInputVariableNames = {
    // ruleExpr may be null. Its variables are added only when it is present, while the mapped
    // arguments always count.
    if (ruleExpr != null) {
      (paramMappings.values.flatMap(_.referencedVariables().asScala) ++ ruleExpr.referencedVariables().asScala).toSet.asJava
    }
    else {
      (paramMappings.values.flatMap(_.referencedVariables().asScala).toSet).asJava
    }
  }

  override def getInputConstants = {
    Map[String, Object](
      "microflowStructure" -> subMicroflowName,
      "ruleExpression" -> ruleExpr,
      "parameterMapping" -> paramMappings,
      "exclusiveSplitType" -> splitCondition
    ).asJava
  }

  override def getOutputVariableName = "$gatewayOutput"

  override def execute(microflow: Microflow) = {
    val context = microflow.getContext

    // Only expression and rule conditions are handled; any other split condition raises a
    // MatchError.
    splitCondition match {
      case _: ModelExpressionSplitCondition =>
        ruleExpr.evaluate(context, microflow.getScopeVariables())
      case _: ModelRuleSplitCondition =>
        val ruleMicroflowStructure = component.microflowEngine().getMicroflowStructure(subMicroflowName)

        val ruleMicroflow = new MicroflowImpl(component, context, ruleMicroflowStructure, false, true)

        // Every input parameter of the rule must have an entry in paramMappings, or the lookup
        // throws NoSuchElementException. Arguments are evaluated in the calling microflow's scope.
        ruleMicroflowStructure.getInputParameters.asScala foreach { subMicroflowInputParameter =>
          val inputParameterName = subMicroflowInputParameter.getName
          val argExpression = paramMappings(inputParameterName)
          val argValue = argExpression.evaluate(context, microflow.getScopeVariables())
          ruleMicroflow.setVariable(inputParameterName, argValue)
        }

        // The rule runs synchronously and its result becomes the gateway output.
        component.core.executeSync(ruleMicroflow)
    }
  }

}

class InheritanceSplitAction(superObjectVariableName: String) extends MicroflowAction {
  import scala.collection.JavaConverters._

  override def getName = "Gateway"

  override def getInputVariableNames = Set(superObjectVariableName).asJava

  override def getOutputVariableName = "$gatewayOutput"

  override def execute(microflow: Microflow) =
    // An empty object variable yields null instead of a type.
    MicroflowUtil.translateVariableValueToObj(microflow.getVariable(superObjectVariableName)) match {
      case null => null
      case mxObject => mxObject.getType
    }

}
