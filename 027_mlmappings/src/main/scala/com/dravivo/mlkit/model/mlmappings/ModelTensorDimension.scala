package com.dravivo.mlkit.model.mlmappings

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

/** One dimension of a tensor's static shape; a negative size is a dynamic dimension. */
case class ModelTensorDimension(
    id: UUID,
    @ModelProperty(name = "Dimension") dimension: Long,
    container: LazyContainer
) extends ModelElement

object ModelTensorDimension {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTensorDimension =
    ModelTensorDimension(id, data[Long]("Dimension"), container)
}
