/*
 * Wraps a vector of identifiers as a non-empty value, printed as their long numbers in brackets.
 */
package com.dravivo.basis.value

import com.dravivo.basis.value.IdentifierListValue.IdentifierList
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class IdentifierListValue private (value: IdentifierListValue.IdentifierList) extends NonEmptyValue {
  override type Type = IdentifierListValue.IdentifierList
  override def get: IdentifierListValue.IdentifierList = value
  /**
   * Gives the same bracketed text as toString.
   */
  override def stringValue: String = toString
  /**
   * A null entry prints as an empty slot, so ids 3, null and 7 give "[3,,7]".
   */
  override def toString: String = value.values.map(Option(_).fold("")(_.toLong.toString)).mkString("[", ",", "]")
}

object IdentifierListValue
    extends DravivoValue.Companion[IdentifierListValue]((value: IdentifierList) => new IdentifierListValue(value)) {
  /**
   * A distinct wrapper type lets DravivoValue.apply tell it apart from a plain util.List.
   */
  case class IdentifierList(values: Vector[IDravivoIdentifier])
}
