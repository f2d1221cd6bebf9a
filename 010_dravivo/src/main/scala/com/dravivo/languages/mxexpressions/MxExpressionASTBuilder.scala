/*
 * Turns expression text into an expression object, handing the parser the symbol lookup and the
 * factory that later builds an evaluation context from a caller's context.
 */
package com.dravivo.languages.mxexpressions

import com.dravivo.languages.ExpressionParser.Lookup
import com.dravivo.languages.expressions.EvaluationContext
import com.dravivo.systemwideinterfaces.core.IContext

object MxExpressionASTBuilder {

  def buildMxExpressionAST
  (
    expression: String,
    lookup: Lookup,
    createContext: (IContext) => EvaluationContext): MxExpressionImpl = {

    val builder = new MxExpressionParser(lookup, createContext)
    val expr = builder.parse(expression)
    expr
  }
}
