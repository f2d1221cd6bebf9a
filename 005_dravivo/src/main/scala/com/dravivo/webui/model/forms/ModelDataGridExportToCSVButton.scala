/*
 * Models a grid button that exports rows to CSV, holding a row cap, number separators, a delimiter
 * and date options. The companion apply fills each of these from stored model data.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelDataGridExportToCSVButton(id: UUID, @ModelProperty(name = "MaxNumberOfRows") maxNumberOfRows: Int, @ModelProperty(name = "DecimalSeparator") decimalSeparator: String, @ModelProperty(name = "GroupSeparator") groupSeparator: String, @ModelProperty(name = "Delimiter") delimiter: String, @ModelProperty(name = "GenerateExcelHint") generateExcelHint: Boolean, @ModelProperty(name = "UseGridDateFormat")useGridDateFormat: Boolean, container: LazyContainer)
    extends ModelGridControlBarButton

object ModelDataGridExportToCSVButton {
  /**
   * Each key read here matches the ModelProperty name of the field it fills. The three separator
   * strings share one type, so changing their order would swap values without a compile error.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataGridExportToCSVButton = {
    ModelDataGridExportToCSVButton(
      id,
      data[Int]("MaxNumberOfRows"),
      data[String]("DecimalSeparator"),
      data[String]("GroupSeparator"),
      data[String]("Delimiter"),
      data[Boolean]("GenerateExcelHint"),
      data[Boolean]("UseGridDateFormat"),
      container
    )
  }
}
