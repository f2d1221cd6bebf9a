/*
 * Builds an export object mapping element from stored model data. The companion's apply reads each
 * property by its string key from a ModelData and passes the values, with the id and
 * LazyContainer, to the case class constructor. Each field's ModelProperty annotation names the
 * same key that apply reads for it, so the two lists line up key for key.
 */
package com.dravivo.integration.model.exportmappings

import com.dravivo.integration.model.mappings._

import com.dravivo.modelstorage.{ModelData, LazyContainer, ModelProperty}

import java.util.UUID

object ModelExportObjectMappingElement {
  /**
   * Overloads the case class's generated seventeen-argument apply with a three-argument one, so
   * callers need only the id, container and data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) :
    ModelExportObjectMappingElement = {

    // Arguments follow constructor order; the key "OccursMoreThanOnce" fills the field isMany.
    ModelExportObjectMappingElement(
      id,
      data[ModelMappingMicroflowCall]("CustomHandlerCall"),
      data[IndexedSeq[ModelMappingElement]]("Children"),
      data[String]("Entity"),
      data[String]("Association"),
      data[ModelObjectHandlingEnum]("ObjectHandling"),
      data[ModelObjectHandlingBackupEnum]("ObjectHandlingBackup"),
      data[Boolean]("ObjectHandlingBackupOverride"),
      data[Boolean]("IsDefaultType"),
      data[ModelElementType]("ElementType"),
      data[String]("JsonPath"),
      data[String]("XmlPath"),
      data[Int]("MinOccurs"),
      data[Int]("MaxOccurs"),
      data[Boolean]("Nillable"),
      data[Boolean]("OccursMoreThanOnce"),
      container)
  }
}

/**
 * The Children annotation gives the element class, which the IndexedSeq type parameter does not
 * keep at runtime.
 */
case class ModelExportObjectMappingElement (
  id: UUID,

  @ModelProperty(name = "CustomHandlerCall")
  mappingMicroflowCall: ModelMappingMicroflowCall,

  @ModelProperty(name = "Children", elementType = classOf[ModelMappingElement])
  children: IndexedSeq[ModelMappingElement],

  @ModelProperty(name = "Entity")
  entity: String,

  @ModelProperty(name = "Association")
  association: String,

  @ModelProperty(name = "ObjectHandling")
  objectHandling: ModelObjectHandlingEnum,

  @ModelProperty(name = "ObjectHandlingBackup")
  objectHandlingBackup: ModelObjectHandlingBackupEnum,

  @ModelProperty(name = "ObjectHandlingBackupOverride")
  objectHandlingBackupOverride: Boolean,

  @ModelProperty(name = "IsDefaultType")
  isDefaultType: Boolean,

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

  container: LazyContainer)
extends ModelObjectMappingElement
