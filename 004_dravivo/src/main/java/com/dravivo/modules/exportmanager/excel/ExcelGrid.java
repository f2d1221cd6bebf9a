package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;

import java.util.ArrayList;
import java.util.List;

public class ExcelGrid implements IExcelGrid {
	private final List<ExcelColumn> columns = new ArrayList<>();

	@Override
	public ExcelColumn getColumn(int index) {
		while (columns.size() <= index)
			columns.add(new ExcelColumn(columns.size()));
		return columns.get(index);
	}

	public List<ExcelColumn> getColumns() { return columns; }

	/** Unnamed: the workbook names the sheet. */
	@Override
	public String getName() { return null; }

	/** None: columns without a style of their own get the workbook default. */
	@Override
	public IExcelCellStyle getDefaultStyle() { return null; }
}
