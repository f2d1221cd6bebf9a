/*
 * Declares a list operation exposing an expression plus optional attribute and association names.
 */
package com.dravivo.model.microflows

trait ModelInspectAttribute extends ModelListOperation {
  def expression: String

  def attribute: Option[String]

  def association: Option[String]
}
