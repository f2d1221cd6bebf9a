/*
 * Absent value: get returns null, toOption gives None, stringValue prints "null".
 */
package com.dravivo.basis.value

case object EmptyValue extends DravivoValue {
  override type Type = AnyRef
  override def get: AnyRef = null
  override def toOption: Option[NonEmptyValue] = None
  override def stringValue = "null"
}
