/*
 * Number values share decimal conversion, and the extractor pulls the raw number out of long and
 * decimal values.
 */
package com.dravivo.basis.value

import java.math.BigDecimal

trait NumberValue extends Any with PrimitiveValue {

  def asDecimal: DecimalValue
  def toDecimal: BigDecimal
}

object NumberValue {

  def unapply(value: DravivoValue): Option[Number] =
    value match {
      case v: LongValue    => Some(v.value : java.lang.Long)
      case v: DecimalValue => Some(v.value)
      case _               => None
    }
}
