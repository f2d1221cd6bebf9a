/*
 * Marks a list operation that is driven by a single expression string.
 */
package com.dravivo.model.microflows

trait ModelExpressionListOperation extends ModelListOperation {
  def expression: String
}
