package com.dravivo.shared.util

import java.math.{BigDecimal, RoundingMode}
import scala.math.Ordered.orderingToOrdered
import scala.util.{Failure, Success, Try}

object DecimalUtils {

  private val DecimalPrecision = 28
  private val DecimalScale = 8
  /**
   * 10^20, the bound left for the integer part once 8 of the 28 digits go to the scale.
   */
  private val ValueLimit = BigDecimal.ONE.scaleByPowerOfTen(DecimalPrecision - DecimalScale)

  def roundDecimal(value: BigDecimal, roundingMode: RoundingMode): Try[BigDecimal] = {
    // Rounding happens before the range check, so a value slightly below the limit can round onto
    // it and be rejected.
    val scaledValue = value.setScale(DecimalScale, roundingMode)

    // Actual limit is (10^28 - 1) / 10^8
    if (scaledValue.abs < ValueLimit)
      Success(scaledValue)
    else
      Failure(new NumberFormatException("Decimal is not within range"))
  }
}
