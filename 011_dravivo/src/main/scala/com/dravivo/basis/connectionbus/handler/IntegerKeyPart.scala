/*
 * Builds Int key parts from any untyped Number.
 */
package com.dravivo.basis.connectionbus.handler

final case class IntegerKeyPart(value: Int) extends KeyPart

object IntegerKeyPart {
  def apply(value: Any): IntegerKeyPart = {
    value match {
      // intValue narrows silently, so 3000000000L becomes negative.
      case n: Number => IntegerKeyPart(n.intValue())
      case _ => throw KeyPart.illegalValue(value)
    }
  }
}
