/*
 * Wraps an enumeration entry as a primitive value, shown by its identifier.
 */
package com.dravivo.basis.value

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

//noinspection ScalaStyle
case class EnumerationValue private (value: IMetaEnumValue) extends PrimitiveValue {
  override type Type = IMetaEnumValue
  override def get: IMetaEnumValue = value
  override def stringValue: String = value.getIdentifier
  /**
   * Adds the enumeration name, e.g. Color#RED, while stringValue gives RED alone.
   */
  override def toString: String = s"${value.getEnumeration.getName}#${value.getIdentifier}"
}

object EnumerationValue
    extends DravivoValue.Companion[EnumerationValue]((value: IMetaEnumValue) => new EnumerationValue(value))
