/*
 * Models a list operation that takes a custom range of a list named by a variable; the companion
 * apply reads both values from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelProperty, ModelData}

case class ModelListRange(id: UUID, @ModelProperty(name = "CustomRange") customRange: ModelCustomRange,
                          @ModelProperty(name = "ListName") listVariableName: String,
                          container: LazyContainer) extends ModelListOperation

object ModelListRange {
  /**
   * The stored key ListName fills listVariableName, so the key and the field name differ.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelListRange(id, data[ModelCustomRange]("CustomRange"), data[String]("ListName"), container)
}
