/*
 * Wraps a Date as a primitive value with millisecond and UTC ISO 8601 text forms.
 */
package com.dravivo.basis.value

import java.time.format.DateTimeFormatter
import java.util.{Date, TimeZone}

case class DateTimeValue private (value: Date) extends PrimitiveValue {
  override type Type = Date
  override def get: Date = value
  /**
   * Milliseconds since the epoch as a decimal string.
   */
  override def stringValue: String = value.getTime.toString
  override def toString: String = DateTimeValue.iso8601.format(value.toInstant)
}

object DateTimeValue extends DravivoValue.Companion[DateTimeValue]((value: Date) => new DateTimeValue(value)) {
  def now(): DateTimeValue = new DateTimeValue(new Date())

  /**
   * The formatter is fixed to UTC, so toString ends in Z whatever the JVM's time zone.
   */
  private val iso8601: DateTimeFormatter =
    DateTimeFormatter
      .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      .withZone(TimeZone.getTimeZone("UTC").toZoneId)
}
