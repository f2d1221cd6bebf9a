/*
 * Builds an export value mapping element out of stored model data. The companion's apply reads
 * every field except the id and container from a ModelData, using the same key that the field's
 * ModelProperty annotation names. The case class then holds those values together with the id and
 * a LazyContainer, as a ModelValueMappingElement.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.integration.model.mappings._
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelExportValueMappingElement {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportValueMappingElement =
    // The arguments are positional, so their order must follow the constructor's field order;
    // swapping two keys of the same type would still compile. The id and container pass through
    // unchanged.
    ModelExportValueMappingElement(
      id,
      data("XmlType"),
      data("IsKey"),
      data("IsXmlAttribute"),
      data("XmlPrimitiveType"),
      data("IsContent"),
      data("Attribute"),
      data("Converter"),
      data("MaxLength"),
      data("FractionDigits"),
      data("TotalDigits"),
      data("ElementType"),
      data("JsonPath"),
      data("XmlPath"),
      data("MinOccurs"),
      data("MaxOccurs"),
      data("Nillable"),
      data("OccursMoreThanOnce"),
      container
    )
}

/**
 * `type` needs backticks because it is a Scala keyword, and isMany is stored under the key
 * "OccursMoreThanOnce".
 */
case class ModelExportValueMappingElement(
  id: UUID,

  @ModelProperty(name = "XmlType")
  `type`: String,

  @ModelProperty(name = "IsKey")
  isKey: Boolean,

  @ModelProperty(name = "IsXmlAttribute")
  isXmlAttribute: Boolean,

  @ModelProperty(name = "XmlPrimitiveType")
  xmlPrimitiveType: ModelXmlPrimitiveType,

  @ModelProperty(name = "IsContent")
  isContent: Boolean,

  @ModelProperty(name = "Attribute")
  attribute: String,

  @ModelProperty(name = "Converter")
  converter: String,

  @ModelProperty(name = "MaxLength")
  maxLength: Int,

  @ModelProperty(name = "FractionDigits")
  fractionDigits: Int,

  @ModelProperty(name = "TotalDigits")
  totalDigits: Int,

  @ModelProperty(name = "ElementType")
  elementType: ModelElementType,

  @ModelProperty(name = "JsonPath")
  jsonPath: String,

  @ModelProperty(name = "XmlPath")
  xmlPath: String,

  @ModelProperty(name = "MinOccurs")
  minOccurs: Int,

  @ModelProperty(name = "MaxOccurs")
  maxOccurs: Int,

  @ModelProperty(name = "Nillable")
  nillable: Boolean,

  @ModelProperty(name = "OccursMoreThanOnce")
  isMany: Boolean,

  container: LazyContainer
) extends ModelValueMappingElement
