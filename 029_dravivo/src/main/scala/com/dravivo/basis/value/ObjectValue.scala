/*
 * Wraps an object as a non-empty value, shown by its id number.
 */
package com.dravivo.basis.value

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class ObjectValue private (value: IDravivoObject) extends NonEmptyValue {

  override type Type = IDravivoObject

  override def get: IDravivoObject = value
  override def stringValue: String = value.getId.toLong.toString
  /**
   * Prefixes the meta object's name, e.g. Person@12, where stringValue gives 12.
   */
  override def toString: String = s"${value.getMetaObject.getName}@${value.getId.toLong}"
}

object ObjectValue extends DravivoValue.Companion[ObjectValue]((value: IDravivoObject) => new ObjectValue(value))
