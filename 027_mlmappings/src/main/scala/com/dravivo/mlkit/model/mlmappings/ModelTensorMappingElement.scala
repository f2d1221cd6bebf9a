/*
 * Maps an optional attribute to a named tensor with its static shape, a list of
 * ModelTensorDimension entries; the companion reads the three properties from ModelData.
 */
package com.dravivo.mlkit.model.mlmappings

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

/**
 * StaticTensorShape declares elementType because the IndexedSeq's item class is erased at run
 * time.
 */
case class ModelTensorMappingElement(
    id: UUID,
    @ModelProperty(name = "Attribute") attribute: Option[String],
    @ModelProperty(name = "TensorName") tensorName: String,
    @ModelProperty(name = "StaticTensorShape", elementType = classOf[ModelTensorDimension]) staticTensorShape: IndexedSeq[ModelTensorDimension],
    container: LazyContainer
) extends ModelElement

object ModelTensorMappingElement {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTensorMappingElement =
    ModelTensorMappingElement(
      id,
      data[Option[String]]("Attribute"),
      data[String]("TensorName"),
      data[IndexedSeq[ModelTensorDimension]]("StaticTensorShape"),
      container
    )
}
