/*
 * Chooses between two branch expressions by a Boolean condition, and evaluates only the selected
 * branch with the same context and variables.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.value.{BooleanValue, DravivoValue}

case class IfExpr(condition: Expr, statement1: Expr, statement2: Expr)(start: SourceRef) extends Expr(start) {

  override def evaluateExpression(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue =
    condition.evaluate(context, microflowVariables) match {
      case bv: BooleanValue =>
        val e = if (bv.value) statement1 else statement2
        e.evaluate(context, microflowVariables)
      // A condition that is not Boolean raises an error tagged with this expression's source
      // position; it is not treated as false.
      case _ =>
        throw new ExpressionException(start, s"Condition must be a Boolean: $condition")
    }

  override def toString: String = s"if $condition then $statement1 else $statement2"
}
