/*
 * Removes trailing zeros from Java BigDecimal values, so 1.500 becomes 1.5.
 */
package com.dravivo.util.bigdecimal

object BigDecimalFormatter {

  def stripTrailingZeros(bd: java.math.BigDecimal): java.math.BigDecimal = {
    // compareTo ignores scale, so 0.000 also returns plain ZERO.
    if (bd.compareTo(java.math.BigDecimal.ZERO) == 0) {
      java.math.BigDecimal.ZERO
    } else {
      bd.stripTrailingZeros()
    }
  }
}
