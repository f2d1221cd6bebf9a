/*
 * Parses its expression once, lazily, and evaluates it with the microflow's context and variables,
 * or with none when no microflow is given.
 */
package com.dravivo.integration.model.microflow

import com.dravivo.basis.value.DravivoValue
import com.dravivo.modules.microflowengine.microflow.Microflow

/** An expression of an action, evaluated in the scope of a running microflow (or with no variables). */
case class MicroflowExpression(expression: String, parser: ExpressionParser) {
  /**
   * Being lazy, a parse error surfaces at the first evaluation, not when the object is built.
   */
  private lazy val parsed = parser.parse(expression)

  def evaluate(microflow: Option[Microflow]): DravivoValue =
    // Without a microflow there is no context and the variable map is empty.
    parsed.evaluate(microflow.map(_.getContext(): com.dravivo.systemwideinterfaces.core.IContext),
      microflow.fold(Map.empty[String, DravivoValue])(_.getScope.getVariables))

  def evaluateToString(microflow: Option[Microflow]): Option[String] =
    evaluate(microflow).toOption.map(_.get().toString)

  /**
   * A number is narrowed with longValue. Any other value goes through its string, so "42" gives 42
   * and a non-numeric string throws NumberFormatException.
   */
  def evaluateToLong(microflow: Option[Microflow]): Option[Long] =
    evaluate(microflow).toOption.map(_.get() match {
      case n: Number => n.longValue
      case other => other.toString.toLong
    })
}
