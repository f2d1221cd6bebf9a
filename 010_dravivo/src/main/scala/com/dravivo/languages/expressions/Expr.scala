package com.dravivo.languages.expressions

import com.dravivo.basis.value.DravivoValue

import scala.util.control.NonFatal

/**
  * Abstract class than can be used to define an expression that can be evaluated
  *
  * @param start the position of the statement in the source text, for runtime error messages
  */
abstract class Expr(protected val start: SourceRef) {
  /**
    * Evaluate an expression
    *
    * @param context All functions that need the runtime context
    * @param microflowVariables All functions that can resolve the value of a variable
    * @throws ExpressionException if evaluation fails
    */
  @throws[ExpressionException]
  def evaluate(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue = {
    try {
      evaluateExpression(context, microflowVariables)
    } catch {
      // Nested expressions have already wrapped their own errors, so rethrowing unchanged keeps
      // the innermost source position.
      case e: ExpressionException => throw e
      // NonFatal lets fatal errors, such as VirtualMachineError and control throwables, pass
      // through unwrapped.
      case NonFatal(e) =>
        throw new ExpressionException(start, e)
    }
  }

  @throws[Exception]
  protected def evaluateExpression(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue
}
