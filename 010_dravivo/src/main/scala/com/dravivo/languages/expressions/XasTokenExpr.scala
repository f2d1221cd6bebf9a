/*
 * Expression node that looks its token up through the evaluation context, ignoring microflow
 * variables, and prints as the bare token.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.value.DravivoValue

import scala.collection.Map

case class XasTokenExpr(token: String)(start: SourceRef) extends Expr(start) {

  override def evaluateExpression(context: EvaluationContext, microflowVariables: Map[String, DravivoValue]): DravivoValue =
    context.getToken(token)

  override def toString: String =
    token
}
