/*
 * Formats numbers as plain decimal strings with no exponent and no trailing zeros. Floats and
 * doubles pass through their string form into formatDecimal, which limits fraction digits and
 * total digits. If the rounded value still has too many digits, it falls back to the unrounded
 * value.
 */
package com.dravivo.integration.util

import com.dravivo.integration.util.StringUtil.RichString

import scala.math.BigDecimal.RoundingMode.RoundingMode

object NumericFormatter {
  def formatInt(i: Int): String = BigDecimal(String.valueOf(i)).underlying.stripTrailingZeros.toPlainString
  def formatLong(l: Long): String = BigDecimal(String.valueOf(l)).underlying.stripTrailingZeros.toPlainString

  def formatFloat(f: Float, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String = formatDecimal(BigDecimal(String.valueOf(f)), fractionDigits, totalDigits, roundingMode)
  def formatDouble(d: Double, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String = formatDecimal(BigDecimal(String.valueOf(d)), fractionDigits, totalDigits, roundingMode)

  def formatDecimal(bd: BigDecimal, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String = {
    // Sets the allowed fraction digits: with both limits, the smaller of fractionDigits and what
    // totalDigits leaves after the integer part; -1 means no limit. Example: 12.345 with 2 and 4
    // under HALF_UP gives min(4-2, 2)=2, which scales to 12.35, has 4 digits, and prints "12.35".
    val localFractionDigits = (fractionDigits > -1, totalDigits > -1) match {
      case (true, true) =>
        Math.min(totalDigits - numberOfDigitsBeforeDot(bd), fractionDigits)
      case (false, true) =>
        totalDigits - numberOfDigitsBeforeDot(bd)
      case (true, false) =>
        fractionDigits
      case (false, false) =>
        -1
    }

    val scaledBd = if (localFractionDigits < 0)
      bd
    else
      bd.setScale(localFractionDigits, roundingMode)

    // If the scaled value exceeds totalDigits, the original bd is printed unrounded. For example,
    // 12345.6 with 2 and 3 gives min(3-5, 2)=-2, so no scaling, 6 digits, and "12345.6".
    if (totalDigits > -1)
      if (totalDigits >= numberOfDigits(scaledBd))
        scaledBd.underlying.stripTrailingZeros.toPlainString
      else
        bd.underlying.stripTrailingZeros.toPlainString
    else
      scaledBd.underlying.stripTrailingZeros.toPlainString
  }

  /**
   * Counts the digits on both sides of the dot in the stripped absolute value, so the sign and
   * trailing zeros are not counted.
   */
  private def numberOfDigits(bd: BigDecimal): Int = bd.abs.underlying.stripTrailingZeros.toPlainString.splitTakeLast2('.') match {
    case (beforeDot, afterDot) => beforeDot.length + afterDot.fold(0)(_.length)
  }

  /**
   * The dot's index in the plain string equals the number of integer digits; it is -1 when the
   * stripped value has no dot.
   */
  private def numberOfDigitsBeforeDot(bd: BigDecimal) = bd.abs.underlying.stripTrailingZeros.toPlainString.indexOf('.')
}
