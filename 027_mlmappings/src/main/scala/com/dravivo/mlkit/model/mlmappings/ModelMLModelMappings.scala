/*
 * Groups an optional input side and an optional output side of an ML mapping, each an entity
 * mapping, read from ModelData by the companion.
 */
package com.dravivo.mlkit.model.mlmappings

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

case class ModelMLModelMappings(
    id: UUID,
    @ModelProperty(name = "Input") input: Option[ModelMLModelEntityMappings],
    @ModelProperty(name = "Output") output: Option[ModelMLModelEntityMappings],
    container: LazyContainer
) extends ModelElement

object ModelMLModelMappings {
  /**
   * Input and Output are read independently, so either one may be None.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMLModelMappings =
    ModelMLModelMappings(
      id,
      data[Option[ModelMLModelEntityMappings]]("Input"),
      data[Option[ModelMLModelEntityMappings]]("Output"),
      container
    )
}
