/*
 * Models one grid cell as a model element that holds an id, a style and its container, and is
 * built from stored data.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage.{
  ModelElement,
  ModelData,
  LazyContainer,
  ModelProperty
}

import java.util.UUID

object ModelDataGridCell {
  /**
   * Reads the style from the "Style" entry, which matches the field's ModelProperty name.
   */
  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ): ModelDataGridCell = new ModelDataGridCell(
    id,
    data[ModelStyle]("Style"),
    container
  )
}

case class ModelDataGridCell(
    id: UUID,
    @ModelProperty(name = "Style")
    style: ModelStyle,
    override val container: LazyContainer
) extends ModelElement
