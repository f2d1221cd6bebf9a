/*
 * Base for actions that call another microflow by name. It exposes the name and the parameter
 * mappings as input constants, and takes its input variables from those referenced by the mapping
 * expressions.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.systemwideinterfaces.core.IDataType

abstract class CallMicroflowAction(component: LocalComponent, microflowName: String,
                                   parameterMappings: scala.collection.Map[String, MxExpressionImpl],
                                   override val outputVariableName: Option[String]) extends com.dravivo.microflows.MicroflowAction {
  override def inputConstants: Map[String, AnyRef] = Map(
    "microflowStructure" -> microflowName,
    "parameterMapping" -> parameterMappings
  )

  override def inputVariableNames = MicroflowAction.referencedVariables(parameterMappings.values)

  /**
   * Always Some; the declared return type comes from the microflow engine, looked up by name.
   */
  def getReturnType: Option[IDataType] = Some(component.microflowEngine.getMicroflowReturnType(microflowName))
}
