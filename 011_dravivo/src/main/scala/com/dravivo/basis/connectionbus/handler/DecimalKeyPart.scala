/*
 * Decimal key part whose JDBC value is the underlying java.math.BigDecimal.
 */
package com.dravivo.basis.connectionbus.handler

final case class DecimalKeyPart(value: BigDecimal) extends KeyPart {
  override val jdbcValue: Any = value.underlying
}

object DecimalKeyPart {
  /**
   * Accepts only a Java or Scala BigDecimal; any other value throws KeyPart.illegalValue's result.
   */
  def apply(value: Any): DecimalKeyPart = value match {
    case value: java.math.BigDecimal => DecimalKeyPart(BigDecimal(value))
    case value: BigDecimal =>
      DecimalKeyPart(value)
    case other =>
      throw KeyPart.illegalValue(other)
  }
}
