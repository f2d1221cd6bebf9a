/*
 * Builds Long key parts from any untyped Number.
 */
package com.dravivo.basis.connectionbus.handler

final case class LongKeyPart(value: Long) extends KeyPart

object LongKeyPart {
  def apply(value: Any): LongKeyPart = {
    value match {
      // Fractions truncate toward zero: 2.9 becomes 2.
      case n: Number => LongKeyPart(n.longValue())
      case _ => throw KeyPart.illegalValue(value)
    }
  }
}
