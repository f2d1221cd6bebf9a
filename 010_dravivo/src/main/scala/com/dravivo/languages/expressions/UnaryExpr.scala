/*
 * Negates its operand by evaluating the inner expression, then flipping the sign of a long or
 * decimal result while keeping its type.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.value.{DecimalValue, LongValue, DravivoValue}

import scala.collection.Map

case class UnaryExpr(expr: Expr)(start: SourceRef) extends Expr(start) {

  override def evaluateExpression(context: EvaluationContext, microflowVariables: Map[String, DravivoValue]): DravivoValue =
    expr.evaluate(context, microflowVariables) match {
      case l: LongValue => LongValue.of(-l.value)
      case d: DecimalValue => DecimalValue.of(d.value.negate)
      // Any other value type fails here, and the error carries this node's start position.
      case _ => throw new ExpressionException(start, "Only numeric values can be negated")
    }

  override def toString: String =
    s"-$expr"
}
