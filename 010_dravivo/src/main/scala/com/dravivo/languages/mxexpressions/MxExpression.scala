/*
 * Wraps a parsed expression tree with its source text, so evaluation builds a fresh evaluation
 * context from the caller's context, and any expression error is rethrown as a microflow error
 * that quotes the source with a caret under the failing character.
 */
package com.dravivo.languages.mxexpressions

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.expressions.{EvaluationContext, Expr, ExpressionException}
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.IContext

trait MxExpression {
  def createContext: IContext => EvaluationContext; def expr: Expr; def expressionString: String; def referencedVariables: Set[String]

  def evaluate(context: Option[IContext], variables: Map[String, DravivoValue]): DravivoValue

  def evaluate(context: IContext, variables: scala.collection.Map[String, DravivoValue]): DravivoValue = try {
    expr.evaluate(createContext(context), variables)
  } catch {
    // Only expression errors are translated; the position is reported plus one because the caret
    // treats it as a zero-based column.
    case e: ExpressionException =>
      val message = expressionWithErrorPointer(e.startLine, e.startPosition)
      throw new MicroflowException(context,
        s"Failed to evaluate expression, error occurred on line ${e.startLine}, character ${e.startPosition + 1}\n$message",
        e)
  }

  // Places a line with a caret under the error position directly after the line containing the error.
  private def expressionWithErrorPointer(startLine: Int, startPosition: Int): String = {
    val newLineIndices = expressionString.zipWithIndex collect { case ('\n', index) => index }
    val errorLineIsLastLine = (startLine - 1) == newLineIndices.size
    // The n-th newline ends line n, so for "a\nb\nc" with startLine 2 the index is 3. Text with no
    // newline, or an error on its last line, yields -1 and the caret goes at the end.
    val newLineIndexAfterErrorLine = if (newLineIndices.nonEmpty && !errorLineIsLastLine) newLineIndices(startLine-1) else -1
    val errorPointer = " " * startPosition  + "^"
    if (newLineIndexAfterErrorLine == -1)
      s"$expressionString\n$errorPointer"
    else {
      val (before, after) = expressionString.splitAt(newLineIndexAfterErrorLine + 1)
      val first = before + errorPointer + "\n"
      first + after
    }
  }

  override def toString(): String = expressionString

}
