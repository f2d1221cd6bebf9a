/*
 * Describes an association exposed by a web-service data mapping: the association and entity it
 * points to, the names it is published under, its child members, and its optional, nillable, key
 * and writable flags. Each stored field carries a ModelProperty name, and the companion builds an
 * instance by reading those same names from ModelData.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Field names and stored keys differ in two places: exposedItemName is stored as ObjectElementName
 * and exposedName as ElementName.
 */
case class ModelDataAssociation(id: UUID,
                                @ModelProperty(name = "Association") association: String,
                                @ModelProperty(name = "ExposedAssociationName") exposedAssociationName: String,
                                @ModelProperty(name = "ChildMembers", elementType = classOf[ModelDataMember]) childMembers: IndexedSeq[ModelDataMember],
                                @ModelProperty(name = "Entity") entity: String,
                                @ModelProperty(name = "ObjectElementName") exposedItemName: String,
                                @ModelProperty(name = "ElementName") exposedName: String,
                                @ModelProperty(name = "IsOptional") isOptional: Boolean,
                                @ModelProperty(name = "IsNillable") isNillable: Boolean,
                                @ModelProperty(name = "IsKey") isKey: Boolean,
                                @ModelProperty(name = "IsWritable") isWritable: Boolean,
                                container: LazyContainer) extends ModelDataEntityBase

object ModelDataAssociation {

  /**
   * Reads each of the ten stored fields from data by its key and expected type, while id and
   * container are passed through from the caller rather than read from data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataAssociation = {

    new ModelDataAssociation(
      id = id,
      association = data[String]("Association"),
      exposedAssociationName = data[String]("ExposedAssociationName"),
      childMembers = data[IndexedSeq[ModelDataMember]]("ChildMembers"),
      entity = data[String]("Entity"),
      exposedItemName = data[String]("ObjectElementName"),
      exposedName = data[String]("ElementName"),
      isOptional = data[Boolean]("IsOptional"),
      isNillable = data[Boolean]("IsNillable"),
      isKey = data[Boolean]("IsKey"),
      isWritable = data[Boolean]("IsWritable"),
      container = container
    )
  }

}
