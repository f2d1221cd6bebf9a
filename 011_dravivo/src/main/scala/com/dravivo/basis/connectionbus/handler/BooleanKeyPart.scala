/*
 * Builds Boolean key parts from untyped Boolean or numeric input.
 */
package com.dravivo.basis.connectionbus.handler

final case class BooleanKeyPart(value: Boolean) extends KeyPart

object BooleanKeyPart {
  def apply(value: Any): BooleanKeyPart = {
    value match {
      case b: Boolean => BooleanKeyPart(b)
      // Truncates first, so 0.5 becomes 0L and yields false.
      case n: Number => BooleanKeyPart(n.longValue() != 0L)
      case _ => throw KeyPart.illegalValue(value)
    }
  }
}
