/*
 * Wraps a string as a primitive value.
 */
package com.dravivo.basis.value

//noinspection ScalaStyle
case class StringValue(value: String) extends PrimitiveValue {
  override type Type = String
  override def get: String = value
  /**
   * Gives the bare text, while toString adds single quotes, e.g. 'abc'.
   */
  override def stringValue: String = value

  //noinspection ScalaUnusedSymbol
  override def toString: String = s"'$value'"
}

object StringValue extends DravivoValue.Companion[StringValue]((value: String) => new StringValue(value)) {

  val empty: StringValue = new StringValue("")
}
