package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;

import java.util.ArrayList;
import java.util.List;

public class ExcelColumn implements IExcelColumn {
	private final int columnIndex;
	private final List<ExcelCell> cells = new ArrayList<>();
	private boolean autoSizeColumn;
	private IExcelCellStyle style;

	public ExcelColumn(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getColumnIndex() { return columnIndex; }

	/** The cells by row index. */
	public List<ExcelCell> getCells() { return cells; }

	@Override
	public ExcelCell getCell(int row) {
		while (cells.size() <= row)
			cells.add(new ExcelCell(cells.size(), columnIndex));
		return cells.get(row);
	}

	/** A column has no cell type of its own: each cell keeps its own type. */
	public IExcelCell.CellType getCellType() { return null; }

	public boolean isAutoSizeColumn() { return autoSizeColumn; }

	@Override
	public void setAutoSizeColumn(boolean autoSizeColumn) { this.autoSizeColumn = autoSizeColumn; }

	/** No explicit width: the sheet default, or the auto size. */
	public short getWidth() { return 0; }

	@Override
	public IExcelCellStyle getStyle() { return style != null ? style : new ExcelCellStyle(); }

	@Override
	public void setStyle(IExcelCellStyle style) { this.style = style; }

	public boolean hasDefaultStyle() { return style == null; }
}
