/*
 * Builds a table row model from stored model data by reading its cells and condition settings by
 * property name, alongside a given id and container.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage._

object ModelTableRow {
  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ) =
    new ModelTableRow(
      id = id,
      container = container,
      cells = data[IndexedSeq[ModelTableCell]]("Cells"),
      conditionSettings = data[ModelConditionSettings]("ConditionSettings")
    )
}
case class ModelTableRow(
    id: UUID,
    @ModelProperty(name = "Cells", elementType = classOf[ModelTableCell])
    cells: IndexedSeq[ModelTableCell],
    @ModelProperty(name = "ConditionSettings")
    conditionSettings: ModelConditionSettings,
    container: LazyContainer
) extends ModelElement {}
