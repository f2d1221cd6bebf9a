package com.dravivo.modules.exportmanager.interfaces.excel;

import java.text.DateFormat;

public interface IExcelCell {
	enum CellType {
		STRING, NUMERIC, DATE, BOOLEAN
	}

	void setContent(String content);

	void setCellType(CellType cellType);

	/** The cell's own style, or a new one to change and set when it has none. */
	IExcelCellStyle getStyle();

	void setStyle(IExcelCellStyle style);

	/** The format that the content of a DATE cell is written in. */
	void setDateFormat(DateFormat dateFormat);

	/** Whether a DATE cell is shown in the session's time zone rather than UTC. */
	void setLocalize(boolean localize);
}
