/*
 * Declares a cell's styling options: palette colours, border kinds, alignments, text decoration
 * and number format.
 */
package com.dravivo.modules.exportmanager.interfaces.excel;

import org.apache.poi.ss.usermodel.IndexedColors;

public interface IExcelCellStyle {
	/** Colours of the workbook palette. */
	enum Color {
		BLACK, WHITE, RED, GREEN, BLUE, YELLOW, ORANGE, GREY_25_PERCENT, GREY_50_PERCENT;

		/**
		 * Looks up the Apache POI IndexedColors constant of the same name, so each constant here
		 * must match an IndexedColors name or valueOf throws IllegalArgumentException.
		 */
		public short index() {
			return IndexedColors.valueOf(name()).getIndex();
		}
	}

	enum BorderTypes {
		BORDER_NONE, BORDER_THIN, BORDER_MEDIUM, BORDER_DASHED, BORDER_HAIR, BORDER_THICK, BORDER_DOUBLE, BORDER_DOTTED,
		BORDER_MEDIUM_DASHED, BORDER_DASH_DOT, BORDER_MEDIUM_DASH_DOT, BORDER_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT_DOT,
		BORDER_SLANTED_DASH_DOT
	}

	enum HorizontalAlignment {
		LEFT, CENTER, RIGHT
	}

	enum VerticalAlignment {
		TOP, CENTER, BOTTOM
	}

	void setTextDecoration(boolean isBold, boolean isItalic, boolean isUnderlined, boolean isStrikeOut);

	/** An Excel number format pattern such as "0.00". */
	void setDataFormat(String dataFormat);
}
