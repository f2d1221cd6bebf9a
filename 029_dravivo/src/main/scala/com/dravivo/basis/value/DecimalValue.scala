/*
 * Wraps a java.math.BigDecimal as a number value, built from longs, doubles, Scala decimals or
 * parsed strings.
 */
package com.dravivo.basis.value

import java.math
import java.text.{DecimalFormat, DecimalFormatSymbols}

import scala.util.Try

//noinspection ScalaStyle
case class DecimalValue private (value: math.BigDecimal) extends NumberValue {
  override type Type = math.BigDecimal
  override def get: math.BigDecimal = value
  /**
   * Drops trailing zeros without exponent form: 1.500 gives 1.5, and 1E+2 gives 100.
   */
  override def stringValue: String = value.stripTrailingZeros.toPlainString

  override def asDecimal: DecimalValue = this
  override def toDecimal: java.math.BigDecimal = value
}

object DecimalValue extends DravivoValue.Companion[DecimalValue]((value: math.BigDecimal) => new DecimalValue(value)) {

  def apply(value: Long): DecimalValue = new DecimalValue(math.BigDecimal.valueOf(value))
  /**
   * valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its binary expansion.
   */
  def apply(value: Double): DecimalValue = new DecimalValue(math.BigDecimal.valueOf(value))
  def apply(value: BigDecimal): DecimalValue = new DecimalValue(value.bigDecimal)

  def apply(value: String): Try[DecimalValue] =
    Try(new DecimalValue(new math.BigDecimal(value)))

  /**
   * setParseBigDecimal makes parse return a BigDecimal for the cast below; parse errors end up in
   * the Failure.
   */
  def apply(value: String, pattern: String, decimalFormatSymbols: DecimalFormatSymbols): Try[DecimalValue] =
    Try {
      val format = new DecimalFormat(pattern, decimalFormatSymbols)
      format.setParseBigDecimal(true)
      DecimalValue(format.parse(value).asInstanceOf[java.math.BigDecimal])
    }
}
