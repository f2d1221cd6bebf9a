/*
 * Wraps one identifier as a non-empty value, shown as its long number.
 */
package com.dravivo.basis.value

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class IdentifierValue private (value: IDravivoIdentifier) extends NonEmptyValue {
  override type Type = IDravivoIdentifier
  override def get: IDravivoIdentifier = value
  override def stringValue: String = value.toLong.toString
  /**
   * Prefixes @ and appends the object type in parentheses after the number.
   */
  override def toString: String = s"@$stringValue(${value.getObjectType})"
}

object IdentifierValue
    extends DravivoValue.Companion[IdentifierValue]((value: IDravivoIdentifier) => new IdentifierValue(value))
