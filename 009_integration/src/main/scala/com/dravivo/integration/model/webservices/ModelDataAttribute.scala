/*
 * Describes one scalar attribute of a web-service data model as an immutable record, plus a
 * factory that rebuilds it from stored ModelData. Each field is tagged with the property name it
 * is stored under. As a ModelDataMember, it carries the exposed name and the optional, nillable,
 * key and writable flags that entity members also have.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{
  LazyContainer,
  ModelData,
  ModelProperty
}

import java.util.UUID

case class ModelDataAttribute
(id: UUID,
 @ModelProperty(name = "Attribute") attribute: String,
 @ModelProperty(name = "Filterable") filterable: Boolean,
 @ModelProperty(name = "Sortable") sortable: Boolean,
 @ModelProperty(name = "EnumerationAsString") enumerationAsString: Boolean,
 @ModelProperty(name = "ElementName") exposedName: String,
 @ModelProperty(name = "IsOptional") isOptional: Boolean,
 @ModelProperty(name = "IsNillable") isNillable: Boolean,
 @ModelProperty(name = "IsKey") isKey : Boolean,
 @ModelProperty(name = "IsWritable") isWritable: Boolean,
 container: LazyContainer
) extends ModelDataMember

object ModelDataAttribute {
  /**
   * Each lookup key is the same string as the ModelProperty name on the field it fills, so
   * renaming one means renaming both; exposedName is read from ElementName.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataAttribute =
    ModelDataAttribute(id,
      data[String]("Attribute"),
      data[Boolean]("Filterable"),
      data[Boolean]("Sortable"),
      data[Boolean]("EnumerationAsString"),
      data[String]("ElementName"),
      data[Boolean]("IsOptional"),
      data[Boolean]("IsNillable"),
      data[Boolean]("IsKey"),
      data[Boolean]("IsWritable"),
      container)
}
