/*
 * Logs a warning when a decimal or long value lies outside Int range, without changing or
 * rejecting the value; other value kinds are ignored.
 */
package com.dravivo.modules.microflowengine

import com.dravivo.basis.value.{DecimalValue, LongValue, DravivoValue}
import com.dravivo.core.internal.ICore

import java.math.BigDecimal

object OffsetAmountUtil {
  private val MinIntBigDecimal: BigDecimal = BigDecimal.valueOf(Int.MinValue.toLong)
  private val MaxIntBigDecimal: BigDecimal = BigDecimal.valueOf(Int.MaxValue.toLong)

  def warnIfCannotFitInInt(core: ICore, logNodeName: String, valueName: String, dravivoValue: DravivoValue): Unit = {
    def logWarning(): Unit = core.getLogger(logNodeName).warn(s"$valueName: $dravivoValue is not in range [$MinIntBigDecimal, $MaxIntBigDecimal].")

    dravivoValue match {
      // compareTo returns -1 below the minimum and 1 above the maximum, so 2147483648 exceeds the
      // upper bound and logs a warning.
      case DecimalValue(value) if value.compareTo(MinIntBigDecimal) == -1 || value.compareTo(MaxIntBigDecimal) == 1 =>
        logWarning()
      case LongValue(value) if value < Int.MinValue.toLong || value > Int.MaxValue.toLong =>
        logWarning()
      case _ => ()
    }
  }
}
