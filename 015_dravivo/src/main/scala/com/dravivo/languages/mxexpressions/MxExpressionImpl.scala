/*
 * Evaluates a parsed expression against a map of variables, using an evaluation context built from
 * the caller's context for each call. Only an ExpressionException is caught; it is rethrown as a
 * MicroflowException that keeps the original as its cause. The message reports the line and
 * character of the failure and shows the source text with a caret under the failing character.
 */
package com.dravivo.languages.mxexpressions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.expressions.EvaluationContext
import com.dravivo.languages.expressions.Expr
import com.dravivo.languages.expressions.ExpressionException
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.IContext

case class MxExpressionImpl(
    createContext: IContext => EvaluationContext,
    expr: Expr,
    expressionString: String,
    referencedVariables: Set[String] = Set.empty
) extends MxExpression {
  def evaluate(
      context: Option[IContext],
      variables: Map[String, DravivoValue]
  ): DravivoValue = evaluate(context.orNull, variables)

  override def evaluate(
      context: IContext,
      variables: collection.Map[String, DravivoValue]
  ): DravivoValue = {
    try {
      val evaluationContext = createContext(context)
      expr.evaluate(evaluationContext, variables)
    } catch {
      case error: ExpressionException =>
        val message =
          expressionWithErrorPointer(error.startLine, error.startPosition)
        // The caret is indented by the raw position, while the message adds one, so positions are
        // 0-based in the text and 1-based for readers.
        throw new MicroflowException(
          context,
          s"Failed to evaluate expression, error occurred on line ${error.startLine}, character ${error.startPosition + 1}\n$message",
          error
        )
    }
  }

  // Inserts a line with a caret under the error position, right after the line containing the error.
  private def expressionWithErrorPointer(
      startLine: Int,
      startPosition: Int
  ): String = {
    val newLineIndices = expressionString.zipWithIndex.collect {
      case ('\n', index) => index
    }
    val errorLineIsLastLine = (startLine - 1) == newLineIndices.size
    val newLineIndexAfterErrorLine =
      if (newLineIndices.isEmpty || errorLineIsLastLine) -1
      else newLineIndices(startLine - 1)
    val errorPointer = " " * startPosition + "^"
    if (newLineIndexAfterErrorLine == -1) {
      s"$expressionString\n$errorPointer"
    } else {
      val (before, after) =
        expressionString.splitAt(newLineIndexAfterErrorLine + 1)
      s"$before$errorPointer\n$after"
    }
  }

  override def toString(): String = expressionString
}
