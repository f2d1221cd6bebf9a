/*
 * Sets `variableName` in the microflow scope. List actions store an empty `ListValue`, and others
 * store the expression's result, or an empty value when the expression is null.
 */
package com.dravivo.modules.microflowengine.actions.variable

import com.dravivo.basis.value.ListValue
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.actions.MicroflowAction.referencedVariables
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflow.Result

class CreateOrChangeVariableAction(variableName: String, exprValue: MxExpression, isList: Boolean) extends MicroflowAction {

  override def name: String = "CreateOrChangeVariable"

  override def inputConstants: Map[String, AnyRef] = Map("variableName" -> variableName, "expression" -> exprValue)

  /**
   * `Option` turns a null expression into no referenced variables.
   */
  override def inputVariableNames: Set[String] = referencedVariables(Option(exprValue))

  override def execute(microflow: Microflow): Result = {
    // When `isList` is set the expression is never evaluated, although it is still reported among
    // the inputs.
    val initialValue = if (isList)
      ListValue.empty
    else {
      // The expression sees the microflow's context and the scope's current variables.
      Option(exprValue).fold(DravivoValue.empty)(_.evaluate(Some(microflow.getContext()), microflow.getScope.getVariables))
    }
    microflow.getScope.setVariable(variableName, initialValue)

    Result.empty
  }

}
