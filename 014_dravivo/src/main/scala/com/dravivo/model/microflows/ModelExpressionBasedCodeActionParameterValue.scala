/*
 * Declares a code action parameter value that is given as an expression string.
 */
package com.dravivo.model.microflows

trait ModelExpressionBasedCodeActionParameterValue extends ModelCodeActionParameterValue {
  def valueExpression: String
}
