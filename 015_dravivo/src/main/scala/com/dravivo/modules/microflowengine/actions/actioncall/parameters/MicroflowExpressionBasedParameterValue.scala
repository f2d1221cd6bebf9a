/*
 * Adapts a parsed expression to an action parameter value. getValue evaluates it against the given
 * context and scope variables and always returns Right, so the engine never has to handle a string
 * template for it.
 */
package com.dravivo.modules.microflowengine.actions.actioncall.parameters

import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.javaactions.parameters.IStringTemplate

class MicroflowExpressionBasedParameterValue(expression: MxExpressionImpl)
  extends JavaActionParameterValue {

  override def getValue(context: IContext, scopeVariables: Map[String, DravivoValue]): Either[IStringTemplate, DravivoValue] = {
    Right(expression.evaluate(context, scopeVariables))
  }

  override def referencedVariables: Seq[String] = expression.referencedVariables.toSeq
}
