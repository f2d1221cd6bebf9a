/*
 * Boolean primitive value whose two instances are shared.
 */
package com.dravivo.basis.value

//noinspection ScalaStyle
case class BooleanValue private (value: Boolean) extends PrimitiveValue {
  override type Type = java.lang.Boolean
  override def get: java.lang.Boolean = value
  override def stringValue: String = value.toString
}

object BooleanValue {

  val True = new BooleanValue(true)
  val False = new BooleanValue(false)

  /**
   * Returns one of the two shared constants; no other instance is made.
   */
  def apply(value: Boolean): BooleanValue =
    if (value) True else False
}
