/*
 * Ties an optional entity to the ordered tensor mapping elements for it, with a companion that
 * fills both from stored ModelData.
 */
package com.dravivo.mlkit.model.mlmappings

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

/**
 * elementType names the class of the list's items, which the erased IndexedSeq type does not carry
 * at run time.
 */
case class ModelMLModelEntityMappings(
    id: UUID,
    @ModelProperty(name = "Entity") entity: Option[String],
    @ModelProperty(name = "Mappings", elementType = classOf[ModelTensorMappingElement]) mappings: IndexedSeq[ModelTensorMappingElement],
    container: LazyContainer
) extends ModelElement

object ModelMLModelEntityMappings {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMLModelEntityMappings =
    ModelMLModelEntityMappings(
      id,
      data[Option[String]]("Entity"),
      data[IndexedSeq[ModelTensorMappingElement]]("Mappings"),
      container
    )
}
