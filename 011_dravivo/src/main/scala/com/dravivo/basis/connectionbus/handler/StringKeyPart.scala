/*
 * Builds String key parts from any reference's toString.
 */
package com.dravivo.basis.connectionbus.handler

final case class StringKeyPart(value: String) extends KeyPart

object StringKeyPart {
  def apply(value: Any): StringKeyPart = {
    value match {
      // A null value fails this pattern and reaches the throw.
      case o: Object => StringKeyPart(o.toString)
      case _ => throw KeyPart.illegalValue(value)
    }
  }
}
