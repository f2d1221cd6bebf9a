package com.dravivo.modules.exportmanager.interfaces.excel;

public interface IExcelColumn {
	/** The cell at the row index (row 0 is the header), created with the rows before it if missing. */
	IExcelCell getCell(int row);

	void setAutoSizeColumn(boolean autoSizeColumn);

	/** The column's own style, or a new one to change and set when it has none. */
	IExcelCellStyle getStyle();

	void setStyle(IExcelCellStyle style);
}
