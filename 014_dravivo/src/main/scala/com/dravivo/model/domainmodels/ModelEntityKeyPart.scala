/*
 * One named, typed part of an entity key, kept as a model element that can be built from stored
 * model data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{
  LazyContainer,
  ModelData,
  ModelElement,
  ModelProperty
}

import java.util.UUID

case class ModelEntityKeyPart
(
  id: UUID,
  @ModelProperty(name = "Name")
  name: String,
  @ModelProperty(name = "Type")
  `type`: ModelAttributeType,
  override val container: LazyContainer
)
    extends ModelElement

object ModelEntityKeyPart {
  def apply(
             id: UUID,
             container: LazyContainer,
             data: ModelData
           ): ModelEntityKeyPart =
    // Looks up the Name and Type keys that match the property annotations, while id and container
    // come straight from the caller.
    ModelEntityKeyPart(
      id,
      data("Name"),
      data("Type"),
      container
    )
}
