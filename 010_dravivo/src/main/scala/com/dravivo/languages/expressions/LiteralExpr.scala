/*
 * Expression node holding a fixed value, which evaluation returns unchanged without reading the
 * context or the variables.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.value.DravivoValue

import scala.collection.Map

case class LiteralExpr(value: DravivoValue)(start: SourceRef) extends Expr(start) {

  override def evaluateExpression(context: EvaluationContext, microflowVariables: Map[String, DravivoValue]): DravivoValue =
    value

  override def toString: String =
    value.toString
}
