package com.dravivo.modules.exportmanager.interfaces.excel;

/** One sheet of an export: its columns of cells. */
public interface IExcelGrid {
	/** The column at the index, created with the columns before it if missing. */
	IExcelColumn getColumn(int index);

	/** The sheet name; null gives the workbook's generated name. */
	String getName();

	/** The style of columns without their own; null gives the workbook default. */
	IExcelCellStyle getDefaultStyle();
}
