/*
 * Wraps a long as a number value that converts exactly to a decimal.
 */
package com.dravivo.basis.value

import java.math.BigDecimal

//noinspection ScalaStyle,ScalaUnusedSymbol
case class LongValue private (value: Long) extends NumberValue {
  override type Type = java.lang.Long
  override def get: java.lang.Long = value
  override def stringValue: String = value.toString

  override def asDecimal = DecimalValue.of(toDecimal)
  /**
   * The conversion is exact: 42 becomes BigDecimal 42 with scale 0.
   */
  override def toDecimal: BigDecimal = new BigDecimal(value)
}

object LongValue extends DravivoValue.Companion[LongValue]((value: java.lang.Long) => new LongValue(value))
