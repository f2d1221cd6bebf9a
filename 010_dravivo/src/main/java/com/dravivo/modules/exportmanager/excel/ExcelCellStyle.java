/*
 * Collects cell formatting choices through setters and turns them into a POI HSSF cell style on
 * demand. Border setters fill two per-side maps, font setters fill the font fields and raise a
 * flag, and the alignment, fill and number-format setters each hold one value. getHSSFCellStyle
 * reads this state and copies onto a new workbook style only what was set, leaving everything else
 * at POI defaults. Setters can be called in any order and any number of times before conversion,
 * and the last call for an attribute wins.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.Common;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;

public class ExcelCellStyle implements IExcelCellStyle {
	/**
	 * Keyed only by BOTTOM, LEFT, RIGHT or TOP, for both maps: the setters expand ALL into those
	 * four and never store it, so getHSSFCellStyle checks just those keys.
	 */
	private Map<Common.BorderSide, Color> borderColors = new HashMap<Common.BorderSide, Color>();
	private Map<Common.BorderSide, BorderStyle> borderStyles = new HashMap<Common.BorderSide, BorderStyle>();
	/**
	 * Raised by either font setter; while it is false no font is created and the font fields below
	 * are ignored.
	 */
	private boolean customFont;
	private boolean isBold;
	private boolean isUnderlined;
	private boolean isStrikeOut;
	private boolean isItalic;
	private String fontName;
	private short fontSize;
	private Color fontColor;
	private Color backGroundColor;
	private org.apache.poi.ss.usermodel.HorizontalAlignment hAlign;
	private org.apache.poi.ss.usermodel.VerticalAlignment vAlign;
	private String dataFormat;

	/**
	 * Call order decides the result: setting ALL after a side overwrites that side, while setting
	 * a side after ALL changes only that one. The conversion runs first, so an unmapped type
	 * throws before any side changes.
	 */
	public void setBorderStyle(Common.BorderSide side, BorderTypes xBorderStyle) {
		BorderStyle style = toBorderStyle(xBorderStyle);
		if (side == Common.BorderSide.ALL) {
			borderStyles.put(Common.BorderSide.BOTTOM, style);
			borderStyles.put(Common.BorderSide.LEFT, style);
			borderStyles.put(Common.BorderSide.RIGHT, style);
			borderStyles.put(Common.BorderSide.TOP, style);
		} else {
			borderStyles.put(side, style);
		}
	}

	/**
	 * A null argument makes the switch throw NullPointerException before the default branch is
	 * reached.
	 */
	private static BorderStyle toBorderStyle(BorderTypes xBorderStyle) {
		switch (xBorderStyle) {
		case BORDER_NONE:
			return BorderStyle.NONE;
		case BORDER_THIN:
			return BorderStyle.THIN;
		case BORDER_MEDIUM:
			return BorderStyle.MEDIUM;
		case BORDER_DASHED:
			return BorderStyle.DASHED;
		case BORDER_HAIR:
			return BorderStyle.HAIR;
		case BORDER_THICK:
			return BorderStyle.THICK;
		case BORDER_DOUBLE:
			return BorderStyle.DOUBLE;
		case BORDER_DOTTED:
			return BorderStyle.DOTTED;
		case BORDER_MEDIUM_DASHED:
			return BorderStyle.MEDIUM_DASHED;
		case BORDER_DASH_DOT:
			return BorderStyle.DASH_DOT;
		case BORDER_MEDIUM_DASH_DOT:
			return BorderStyle.MEDIUM_DASH_DOT;
		case BORDER_DASH_DOT_DOT:
			return BorderStyle.DASH_DOT_DOT;
		case BORDER_MEDIUM_DASH_DOT_DOT:
			return BorderStyle.MEDIUM_DASH_DOT_DOT;
		case BORDER_SLANTED_DASH_DOT:
			return BorderStyle.SLANTED_DASH_DOT;
		default:
			throw new DravivoRuntimeException("Unknown border type: " + xBorderStyle);
		}
	}

	public void setBorderColor(Common.BorderSide side, Color color) {
		if (side == Common.BorderSide.ALL) {
			borderColors.put(Common.BorderSide.BOTTOM, color);
			borderColors.put(Common.BorderSide.LEFT, color);
			borderColors.put(Common.BorderSide.RIGHT, color);
			borderColors.put(Common.BorderSide.TOP, color);
		} else {
			borderColors.put(side, color);
		}

	}

	/**
	 * Each call creates a new style in the given workbook, and also a new font when customFont is
	 * set, rather than reusing ones from earlier calls. Color.index() is passed where POI expects
	 * a palette index.
	 */
	public HSSFCellStyle getHSSFCellStyle(HSSFWorkbook wb) {
		HSSFCellStyle style = wb.createCellStyle();
		if (borderColors.containsKey(Common.BorderSide.BOTTOM)) {
			style.setBottomBorderColor(borderColors.get(Common.BorderSide.BOTTOM).index());
		}
		if (borderColors.containsKey(Common.BorderSide.LEFT)) {
			style.setLeftBorderColor(borderColors.get(Common.BorderSide.LEFT).index());
		}
		if (borderColors.containsKey(Common.BorderSide.RIGHT)) {
			style.setRightBorderColor(borderColors.get(Common.BorderSide.RIGHT).index());
		}
		if (borderColors.containsKey(Common.BorderSide.TOP)) {
			style.setTopBorderColor(borderColors.get(Common.BorderSide.TOP).index());
		}
		if (borderStyles.containsKey(Common.BorderSide.BOTTOM)) {
			style.setBorderBottom(borderStyles.get(Common.BorderSide.BOTTOM));
		}
		if (borderStyles.containsKey(Common.BorderSide.LEFT)) {
			style.setBorderLeft(borderStyles.get(Common.BorderSide.LEFT));
		}
		if (borderStyles.containsKey(Common.BorderSide.RIGHT)) {
			style.setBorderRight(borderStyles.get(Common.BorderSide.RIGHT));
		}
		if (borderStyles.containsKey(Common.BorderSide.TOP)) {
			style.setBorderTop(borderStyles.get(Common.BorderSide.TOP));
		}
		// Example: after only setTextDecoration(true, false, false, false), fontName is null and
		// fontSize is 0, so the font gets just bold and keeps the default name, size and color.
		if (customFont) {
			HSSFFont font = wb.createFont();
			if (fontColor != null) {
				font.setColor(fontColor.index());
			}
			// Zero or negative sizes leave the default font height.
			if (fontSize > 0) {
				font.setFontHeightInPoints(fontSize);
			}
			if (fontName != null && !"".equals(fontName)) {
				font.setFontName(fontName);
			}
			if (isBold) {
				font.setBold(true);
			}
			if (isItalic) {
				font.setItalic(true);
			}
			if (isUnderlined) {
				font.setUnderline(Font.U_SINGLE);
			}
			if (isStrikeOut) {
				font.setStrikeout(true);
			}
			style.setFont(font);
		}
		if (hAlign != null) {
			style.setAlignment(hAlign);
		}
		if (vAlign != null) {
			style.setVerticalAlignment(vAlign);
		}
		if (backGroundColor != null) {
			// A fill color only shows with a fill pattern, so solid foreground is set together
			// with it.
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			style.setFillForegroundColor(backGroundColor.index());
		}
		if (dataFormat != null) {
			// getFormat returns the index of this format string, adding it to the workbook's
			// formats if it is not there yet.
			style.setDataFormat(wb.createDataFormat().getFormat(dataFormat));
		}
		return style;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	@Override
	public void setTextDecoration(boolean isBold, boolean isItalic, boolean isUnderlined, boolean isStrikeOut) {
		this.customFont = true;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.isUnderlined = isUnderlined;
		this.isStrikeOut = isStrikeOut;
	}

	/**
	 * Replaces all three values at once, so passing null or 0 clears a name, color or size set
	 * earlier.
	 */
	public void setFontStyle(String fontName, short fontSize, Color fontColor) {
		this.customFont = true;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontColor = fontColor;
	}

	public void setHAlign(HorizontalAlignment xHAlign) {
		hAlign = toPoiHorizontalAlignment(xHAlign);
	}

	/**
	 * Only these three values map; null throws NullPointerException and any other constant throws
	 * DravivoRuntimeException.
	 */
	private static org.apache.poi.ss.usermodel.HorizontalAlignment toPoiHorizontalAlignment(HorizontalAlignment xHAlign) {
		switch (xHAlign) {
		case LEFT:
			return org.apache.poi.ss.usermodel.HorizontalAlignment.LEFT;
		case CENTER:
			return org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER;
		case RIGHT:
			return org.apache.poi.ss.usermodel.HorizontalAlignment.RIGHT;
		default:
			throw new DravivoRuntimeException("Unknown horizontal alignment: " + xHAlign);
		}
	}

	public void setVAlign(VerticalAlignment xVAlign) {
		vAlign = toPoiVerticalAlignment(xVAlign);
	}

	/**
	 * Same mapping rules as the horizontal case: null or an unlisted constant throws.
	 */
	private static org.apache.poi.ss.usermodel.VerticalAlignment toPoiVerticalAlignment(VerticalAlignment xVAlign) {
		switch (xVAlign) {
		case TOP:
			return org.apache.poi.ss.usermodel.VerticalAlignment.TOP;
		case CENTER:
			return org.apache.poi.ss.usermodel.VerticalAlignment.CENTER;
		case BOTTOM:
			return org.apache.poi.ss.usermodel.VerticalAlignment.BOTTOM;
		default:
			throw new DravivoRuntimeException("Unknown vertical alignment: " + xVAlign);
		}
	}

	/**
	 * Passing null removes the fill again, since getHSSFCellStyle only sets a fill when this is
	 * non-null.
	 */
	public void setBackGroundColor(Color color) {
		backGroundColor = color;
	}
}
