/*
 * Holds attribute type tags as strings; Enumeration and BigDecimal map to the shorter tags Enum
 * and Decimal.
 */
package com.dravivo.webui.actions.client

object AttributeTypeConstants {
  val ObjectReferenceSet = "ObjectReferenceSet"
  val ObjectReference = "ObjectReference"
  val DateTime = "DateTime"
  val Enumeration = "Enum"
  val Boolean = "Boolean"
  val String = "String"
  val Long = "Long"
  val BigDecimal = "Decimal"
}
