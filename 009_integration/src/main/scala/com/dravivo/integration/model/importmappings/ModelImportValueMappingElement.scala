/*
 * Defines an import value-mapping element and builds it from stored model data. The companion's
 * apply looks up each field in a ModelData by a string key and passes it to the case class, which
 * carries the same keys on its parameters through ModelProperty annotations. The id and the
 * LazyContainer are passed straight through and are not read from the data. A field added to one
 * side needs the same key on the other, or the two will no longer line up.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.{ModelElementType, ModelValueMappingElement}
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelImportValueMappingElement {
  /**
   * Reads seventeen keys from data, one per annotated parameter, and places each result in the
   * parameter of the matching type; id and container come from the caller.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportValueMappingElement =
    // Arguments are positional, so their order must match the case class parameter list exactly;
    // swapping two keys whose parameters have the same type, such as MinOccurs and MaxOccurs,
    // would still compile.
    ModelImportValueMappingElement(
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
      container)
}

/**
 * Each annotation name equals the key read in apply; isMany is stored under OccursMoreThanOnce,
 * and type needs backticks because it is a Scala keyword.
 */
case class ModelImportValueMappingElement(id: UUID,
                                          @ModelProperty(name = "XmlType") `type`: String,
                                          @ModelProperty(name = "IsKey") isKey: Boolean,
                                          @ModelProperty(name = "IsXmlAttribute") isXmlAttribute: Boolean,
                                          @ModelProperty(name = "XmlPrimitiveType") xmlPrimitiveType: ModelXmlPrimitiveType,
                                          @ModelProperty(name = "IsContent") isContent: Boolean,
                                          @ModelProperty(name = "Attribute") attribute: String,
                                          @ModelProperty(name = "Converter") converter: String,
                                          @ModelProperty(name = "MaxLength") maxLength: Int,
                                          @ModelProperty(name = "FractionDigits") fractionDigits: Int,
                                          @ModelProperty(name = "TotalDigits") totalDigits: Int,
                                          @ModelProperty(name = "ElementType") elementType: ModelElementType,
                                          @ModelProperty(name = "JsonPath") jsonPath: String,
                                          @ModelProperty(name = "XmlPath") xmlPath: String,
                                          @ModelProperty(name = "MinOccurs") minOccurs: Int,
                                          @ModelProperty(name = "MaxOccurs") maxOccurs: Int,
                                          @ModelProperty(name = "Nillable") nillable: Boolean,
                                          @ModelProperty(name = "OccursMoreThanOnce") isMany: Boolean,
                                          container: LazyContainer)
    extends ModelValueMappingElement
