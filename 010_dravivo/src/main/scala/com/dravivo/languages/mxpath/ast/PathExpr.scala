/*
 * Models one path step as an identifier, bracketed filter expressions and an optional nested step,
 * printed recursively.
 */
package com.dravivo.languages.mxpath.ast

import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.expressions.{EvaluationContext, Expr, SourceRef}

case class PathExpr(identifier: String, expressions: List[Expr], subPath: Option[PathExpr])(start: SourceRef) extends Expr(start) {
  /**
   * Evaluation returns the empty value whatever the context or variables.
   */
  override def evaluateExpression(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue = DravivoValue.empty

  override def toString: String = {
    val expressionString = expressions.map(e => s"[$e]").mkString
    // For example, a[x] with sub-path b prints a[x]/b.
    val subPathString = subPath.fold("")(p => s"/$p")
    f"$identifier$expressionString$subPathString"
  }
}
