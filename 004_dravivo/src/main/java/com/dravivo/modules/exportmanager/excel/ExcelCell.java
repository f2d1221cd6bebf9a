/*
 * Holds one cell of an export grid: its fixed row and column position, its text content, value
 * type, optional style, date format and localize flag. Callers fill it through the IExcelCell
 * setters, and the other getters return what was set.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;

import java.text.DateFormat;

public class ExcelCell implements IExcelCell {
	/** The default row height in points. */
	private static final float HEIGHT = 12.75F;

	private final int row;
	private final int column;
	private String content;
	/**
	 * A cell stays STRING until setCellType changes it.
	 */
	private CellType cellType = CellType.STRING;
	private IExcelCellStyle style;
	private DateFormat dateFormat;
	private boolean localize;

	public ExcelCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() { return row; }

	public int getColumn() { return column; }

	public String getContent() { return content; }

	@Override
	public void setContent(String content) { this.content = content; }

	public CellType getCellType() { return cellType; }

	@Override
	public void setCellType(CellType cellType) { this.cellType = cellType; }

	@Override
	public IExcelCellStyle getStyle() { return style != null ? style : new ExcelCellStyle(); }

	@Override
	public void setStyle(IExcelCellStyle style) { this.style = style; }

	public boolean hasDefaultStyle() { return style == null; }

	public DateFormat getDateFormat() { return dateFormat; }

	@Override
	public void setDateFormat(DateFormat dateFormat) { this.dateFormat = dateFormat; }

	public boolean shouldLocalize() { return localize; }

	@Override
	public void setLocalize(boolean localize) { this.localize = localize; }

	/**
	 * The height is the same constant for every cell, whatever its content.
	 */
	public float getHeight() { return HEIGHT; }
}
