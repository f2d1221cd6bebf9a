/*
 * Maps raw Java and Scala values to primitive value wrappers, returning None for anything else.
 */
package com.dravivo.basis.value

import java.io.InputStream
import java.math.BigDecimal
import java.util.{Calendar, Date}

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

/** Used for basic types:
  * Boolean, Integer, Long, Decimal, String, DateTime, Enum, Binary.
  */
trait PrimitiveValue extends Any with NonEmptyValue

object PrimitiveValue {
  def apply(value: Any): Option[PrimitiveValue] =
    value match {
      case v: Boolean     => Some(BooleanValue(v))
      // Int widens to a long value; there is no separate integer wrapper.
      case v: Int         => Some(LongValue.of(v.toLong))
      case v: Long        => Some(LongValue.of(v))
      // Uses the float's text, so 0.1f becomes 0.1 rather than its binary expansion.
      case v: Float       => Some(DecimalValue.of(new BigDecimal(v.toString)))
      case v: Double      => Some(DecimalValue(v))
      // Scala and Java BigDecimal are separate types, and each is matched here.
      case v: scala.math.BigDecimal => Some(DecimalValue(v))
      case v: BigDecimal  => Some(DecimalValue.of(v))
      // An empty string reuses the shared StringValue.empty.
      case v: String      => Some(if (v.isEmpty) StringValue.empty else StringValue.of(v))
      case v: Date        => Some(DateTimeValue.of(v))
      // A Calendar keeps only its instant, and its time zone is dropped.
      case v: Calendar    => Some(DateTimeValue.of(v.getTime))
      case v: IMetaEnumValue => Some(EnumerationValue.of(v))
      case v: InputStream => Some(BinaryValue.of(v))
      case _              => None
    }

  /**
   * Gives None for non-primitives so DravivoValue.apply falls through to its other cases.
   */
  def unapply(value: Any): Option[PrimitiveValue] = PrimitiveValue.apply(value)
}
