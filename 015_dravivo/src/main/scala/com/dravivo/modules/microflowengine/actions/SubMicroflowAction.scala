/*
 * Runs another microflow inline. Each parameter expression is evaluated against the calling
 * microflow's variables, and the callee runs in the same context. Its raw result is then turned
 * back into a DravivoValue, and an enumeration result is looked up by its identifier in the
 * declared return type.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DravivoValue, EnumerationValue}
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

/**
 * Calls another microflow inline with the arguments evaluated in the caller's scope; its result
 * becomes the output variable.
 */
class SubMicroflowAction(component: LocalComponent, microflowName: String,
                         parameterMappings: scala.collection.Map[String, MxExpressionImpl],
                         output: Option[String])
  extends CallMicroflowAction(component, microflowName, parameterMappings, output) {

  override def name: String = "SubMicroflow"

  override def execute(microflow: Microflow): ReturnValue = {
    val context: IContext = microflow.getContext
    val params = parameterMappings.map { case (paramName, expression) =>
      // A mapping with a null expression passes the empty value and does not fail.
      paramName -> Option(expression).fold(DravivoValue.empty)(_.evaluate(context, microflow.getScope.getVariables))
    }.toMap
    val result: AnyRef = component.core.microflowCall(microflowName).withParamValues(params).execute[AnyRef](context)
    // The called microflow hands back an enumeration value as its identifier.
    Option(result) match {
      // This case applies only when a return type exists and its type is Enumeration; the
      // identifier is then looked up in that enumeration's values. Other non-null results are
      // wrapped by DravivoValue, and a null result gives Result.empty.
      case Some(value) if getReturnType.exists(_.getType == IDataType.DataTypeEnum.Enumeration) =>
        Result(EnumerationValue(getReturnType.get.getEnumeration.getEnumValues.get(value)))
      case Some(value) => Result(DravivoValue(value))
      case None => Result.empty
    }
  }
}
