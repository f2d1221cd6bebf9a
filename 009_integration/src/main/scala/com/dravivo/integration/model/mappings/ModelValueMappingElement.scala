/*
 * Declares the read-only shape of a mapping element bound to an attribute, with key, XML,
 * converter and length settings.
 */
package com.dravivo.integration.model.mappings

trait ModelValueMappingElement extends ModelMappingElement {
  def `type`: String
  def isKey: Boolean
  def isXmlAttribute: Boolean
  def xmlPrimitiveType: com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
  def isContent: Boolean
  def attribute: String
  def converter: String
  def maxLength: Int
  def fractionDigits: Int
  def totalDigits: Int
}
