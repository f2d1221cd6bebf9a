/*
 * Describes a nested entity of a web-service data model as an immutable record, plus a factory
 * that rebuilds it from stored ModelData. The record holds its ordered child members, such as
 * attributes or further entities, together with the entity name, the item element name and the
 * shared member flags.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{
  LazyContainer,
  ModelData,
  ModelProperty
}

import java.util.UUID

case class ModelDataEntity
(id: UUID,
 @ModelProperty(name = "ChildMembers", elementType = classOf[ModelDataMember])
 override val childMembers: IndexedSeq[ModelDataMember],
 @ModelProperty(name = "Entity") override val entity: String,
 @ModelProperty(name = "ObjectElementName") override val exposedItemName: String,
 @ModelProperty(name = "ElementName") override val exposedName: String,
 @ModelProperty(name = "IsOptional") override val isOptional: Boolean,
 @ModelProperty(name = "IsNillable") override val isNillable: Boolean,
 @ModelProperty(name = "IsKey") override val isKey : Boolean,
 @ModelProperty(name = "IsWritable") override val isWritable: Boolean,
 container: LazyContainer
) extends ModelDataEntityBase

object ModelDataEntity {
  /**
   * ChildMembers is read as a sequence of ModelDataMember, matching the elementType declared on
   * that field. exposedItemName comes from ObjectElementName, and the container is passed through
   * unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataEntity =
    ModelDataEntity(id,
      data[IndexedSeq[ModelDataMember]]("ChildMembers"),
      data[String]("Entity"),
      data[String]("ObjectElementName"),
      data[String]("ElementName"),
      data[Boolean]("IsOptional"),
      data[Boolean]("IsNillable"),
      data[Boolean]("IsKey"),
      data[Boolean]("IsWritable"),
      container)
}
