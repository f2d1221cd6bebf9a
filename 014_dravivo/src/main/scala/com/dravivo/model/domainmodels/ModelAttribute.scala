/*
 * An attribute of the model with a name, a storage GUID, a value and an attribute type. The id and
 * its lazy container sit beside these. The companion fills the annotated fields from ModelData by
 * their property names.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelAttribute(id: UUID,
                          @ModelProperty(name = "Name") name: String,
                          @ModelProperty(name = "GUID") dataStorageGuid: UUID,
                          @ModelProperty(name = "Value") value: ModelValueType,
                          @ModelProperty(name = "Type") `type`: ModelAttributeType,
                          container: LazyContainer) extends ModelElement

object ModelAttribute {
  /**
   * The id and container come from the caller. The "GUID" key gives dataStorageGuid, a separate
   * UUID that can differ from id.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelAttribute(
    id,
    data[String]("Name"),
    data[UUID]("GUID"),
    data[ModelValueType]("Value"),
    data[ModelAttributeType]("Type"),
    container
  )
}
