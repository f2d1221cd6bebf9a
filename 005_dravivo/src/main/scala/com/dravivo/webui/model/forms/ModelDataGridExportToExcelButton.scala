/*
 * Models a grid button that exports rows to Excel, holding a row cap and whether dates use the
 * Excel date type.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelDataGridExportToExcelButton(id: UUID, @ModelProperty(name = "MaxNumberOfRows") maxNumberOfRows: Int, @ModelProperty(name = "UseExcelDateType") useExcelDateType: Boolean,  container: LazyContainer)
    extends ModelGridControlBarButton

object ModelDataGridExportToExcelButton {
  /**
   * Reads both values by the same keys their ModelProperty annotations name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataGridExportToExcelButton = {
    ModelDataGridExportToExcelButton(id, data[Int]("MaxNumberOfRows"), data[Boolean]("UseExcelDateType"), container)
  }
}
