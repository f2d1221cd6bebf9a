/*
 * An enumeration attribute type that records the enumeration's name as a string and can be built
 * from stored model data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{
  LazyContainer,
  ModelData,
  ModelProperty
}

import java.util.UUID

case class ModelEnumerationAttributeType
(
  id: UUID,
  @ModelProperty(name = "Enumeration")
  enumeration: String,
  override val container: LazyContainer
)
    extends ModelAttributeType

object ModelEnumerationAttributeType {
  def apply(
             id: UUID,
             container: LazyContainer,
             data: ModelData
           ): ModelEnumerationAttributeType =
    // Reads only the Enumeration key, which matches the annotation, while id and container are
    // passed through unchanged.
    ModelEnumerationAttributeType(
      id,
      data("Enumeration"),
      container
    )
}
