/*
 * Carries the export settings of a data grid's CSV or Excel export button, built from the control
 * bar item whose id matches the clicked button.
 */
package com.dravivo.webui.export
import com.dravivo.webui.actions.client.ExportAction.ExportFormat
import com.dravivo.webui.actions.client.ExportAction.ExportFormat.{CSV, EXCEL}
import com.dravivo.webui.model.forms.{ModelColumnGrid, ModelDataGridExportToCSVButton, ModelDataGridExportToExcelButton}

import java.util.UUID

case class ExportInformation(exportFormat: ExportFormat, maxNumberOfRows: Long, useExcelDateType: Boolean, decimalSeparator: String, groupSeparator: String, delimiter: String, generateExcelHint: Boolean, useGridDateFormat: Boolean)

object ExportInformation {
	/**
	 * CSV buttons supply their own separators, hint and date settings. Excel buttons get empty
	 * separators, no Excel hint and the grid date format. The final get throws when no item has
	 * this id, and a matching item of any other type raises a MatchError.
	 */
	def forButton(grid: ModelColumnGrid, buttonId: UUID): ExportInformation = {
		grid.controlBar.items
			.find(btn => btn.id == buttonId)
			.map {
				case button: ModelDataGridExportToCSVButton =>
					ExportInformation(CSV, button.maxNumberOfRows, false, button.decimalSeparator, button.groupSeparator, button.delimiter, button.generateExcelHint, button.useGridDateFormat)
				case button: ModelDataGridExportToExcelButton =>
					ExportInformation(EXCEL, button.maxNumberOfRows, button.useExcelDateType, "", "", "", false, true)
			}.get
	}
}
