/*
 * Holds one object element of an import mapping as an immutable record built from stored model
 * data. The companion's apply reads each value under the same key that the matching field's
 * ModelProperty annotation names, then passes it to the constructor along with the id and
 * container.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.integration.model.mappings._
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelImportObjectMappingElement {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    // Arguments are positional, so the keys must follow the constructor's parameter order.
    // Swapping two fields of the same type, such as two Booleans or JsonPath and XmlPath, would
    // still compile but fill the wrong field.
    new ModelImportObjectMappingElement(
      id,
      data("CustomHandlerCall"),
      data("Children"),
      data("Entity"),
      data("Association"),
      data("ObjectHandling"),
      data("ObjectHandlingBackup"),
      data("ObjectHandlingBackupOverride"),
      data("IsDefaultType"),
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
}

/**
 * Some field names differ from their stored keys, such as isMany for OccursMoreThanOnce; the
 * annotation carries the stored key.
 */
case class ModelImportObjectMappingElement(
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
  container: LazyContainer
) extends ModelObjectMappingElement
