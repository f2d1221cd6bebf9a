/*
 * Wraps a fixed value as an expression: evaluation ignores the context and variables and returns
 * the stored value.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.value.DravivoValue

case class ConstantExpr(result: DravivoValue)(start: SourceRef) extends Expr(start) {

  override def evaluateExpression(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue = result

  override def toString: String = result.toString
}
