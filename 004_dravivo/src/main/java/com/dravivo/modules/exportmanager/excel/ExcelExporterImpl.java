/*
 * Builds an Excel workbook in the legacy binary format with Apache POI and stores it as the
 * content of a file document. The grid-based generateXLS checks the target object, turns each grid
 * into a sheet through generateWorkbook, generateColumn and generateCell, then writes the workbook
 * to a temporary buffer and hands the stream to the core for storage. The query-based generateXLS
 * runs each OQL query, fills an ExcelGrid with a header row at row 0 and the result values as text
 * from row 1, and then delegates to the grid-based overload. Date cells are parsed from their text
 * and shifted into the session or UTC time zone before they are written as numbers.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.util.LowMemoryOutputStream;
import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterDelegate;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.DateFormatConverter;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class ExcelExporterImpl implements ExcelExporterDelegate {

	/**
	 * Injected through the OSGi reference below; both generateXLS overloads read the main
	 * component from it, so it must be set before either is called.
	 */
	private MxRuntime mxRuntime;

	@Reference
	public void setMxRuntime(MxRuntime mxRuntime) {
		this.mxRuntime = mxRuntime;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.exportmanager.excel.internal.ExcelExporterDelegate#generateXLS(com.dravivo.systemwideinterfaces.core.IContext, com.dravivo.systemwideinterfaces.core.IDravivoObject, java.lang.String, java.util.List)
	 */
	@Override
	public IDravivoObject generateXLS(final IContext context, IDravivoObject document, final String template, final List<IExcelGrid> grids) throws CoreException {
		// Validation runs before any workbook work, so a null target or one that is not a file
		// document fails with a CoreException and nothing is exported.
		checkFileObject(document);
		
		final LocalComponent component = mxRuntime.getMainComponent();
		final HSSFWorkbook workbook = generateWorkbook(component, context, grids);
		storeWorkbook(workbook, component, context, document, template);
		
		// The same document object is returned; only its stored content has changed.
		return document;
	}
	
	/* (non-Javadoc)
	 * @see com.dravivo.modules.exportmanager.excel.internal.ExcelExporterDelegate#generateXLS(com.dravivo.systemwideinterfaces.core.IContext, com.dravivo.systemwideinterfaces.core.IDravivoObject, java.lang.String, java.util.List, boolean, java.util.List)
	 */
	@Override
	public IDravivoObject generateXLS(final IContext context, IDravivoObject document, final String template, final List<String> queries, boolean autoresize, final List<String> csvHeader) throws CoreException {
		final List<IExcelGrid> grids = new ArrayList<IExcelGrid>();
		final LocalComponent component = mxRuntime.getMainComponent();
		
		// Each query becomes one grid, and so one sheet, in query order.
		for (final String query : queries) {
			final IDataTable table = component.core().retrieveOQLDataTable(context, query);

			final ExcelGrid grid = new ExcelGrid();
			// Here counter is the column index, and the header text for column n comes from the
			// schema name or from csvHeader.get(n); a non-null csvHeader therefore needs at least
			// as many entries as the query has columns.
			int counter = 0;
			for (final IDataColumnSchema columnSchema : table.getSchema().getColumnSchemas()) {
				ExcelColumn column = (ExcelColumn)grid.getColumn(counter);
				if (autoresize)
					column.setAutoSizeColumn(true);
				IExcelCell cell = column.getCell(0);
				if (csvHeader == null)
					cell.setContent(columnSchema.getName());
				else
					cell.setContent(csvHeader.get(counter));
				// The header cell's style is fetched, gets only its first text-decoration flag
				// set, and is written back so the header row stands apart from the data.
				IExcelCellStyle bold = cell.getStyle();
				bold.setTextDecoration(true, false, false, false);
				cell.setStyle(bold);
				counter++;
			}
	
			// counter now numbers the data rows and starts at 1 because row 0 holds the header;
			// for example, the third result row lands in cell 3 of each column.
			counter = 1;
			for (final IDataRow row : table.getRows()) {
				int columns = row.getSchema().getColumnCount();
				for (int i = 0; i < columns; i++) {
					ExcelColumn column = grid.getColumn(i);
					// A null column value becomes an empty cell.
					Object value = row.getValue(context, i);
					// Every value is stored as String.valueOf text, so the cell type decides later
					// whether it is written as a number, a date or a string.
					column.getCell(counter).setContent(value == null ? "" : String.valueOf(value));
				}
				counter++;
			}
			
			grids.add(grid);
		}
		
		return generateXLS(context, document, template, grids);
	}

	/**
	 * Creates one sheet per grid, unnamed when the grid has no name. The grid's default style is
	 * converted once per sheet and shared by every column that keeps the default style; without
	 * one, a fresh workbook style is used. Each grid is cast to ExcelGrid, so any other IExcelGrid
	 * implementation makes the cast throw.
	 */
	protected static HSSFWorkbook generateWorkbook(final LocalComponent component, IContext context, List<IExcelGrid> grids) {
		final HSSFWorkbook workbook = new HSSFWorkbook();
		
		for (IExcelGrid excelGrid : grids) {
			
			HSSFSheet currentSheet = excelGrid.getName() == null ? workbook.createSheet() : workbook.createSheet(excelGrid.getName());
			HSSFCellStyle defaultStyle = excelGrid.getDefaultStyle() != null ? ((ExcelCellStyle)excelGrid.getDefaultStyle()).getHSSFCellStyle(workbook) 
					: workbook.createCellStyle();
		
			for (ExcelColumn column : ((ExcelGrid) excelGrid).getColumns()) {
				generateColumn(component, context, column, workbook, currentSheet, defaultStyle);
			}
		}
		
		return workbook;
	}
	
	private void checkFileObject(IDravivoObject object) throws CoreException {
		if (object == null)
			throw new CoreException("File object should not be null");
		if (!object.getMetaObject().isFileDocument()) 
			throw new CoreException("The file object should be a subclass of System.FileDocument");
	}

	private static void generateColumn(final LocalComponent component, IContext context, ExcelColumn column, final HSSFWorkbook workbook, final HSSFSheet currentSheet, final HSSFCellStyle defaultStyle) {
		HSSFCellStyle hCellStyle;
		
		// Date detection looks only at the cell in row 1, the first data row, and a date there
		// gives the whole column a date format.
		if (isDateColumn(column)) {
			//set datetimeformat
			hCellStyle = getDateFormatStyle(component, context, column, workbook);
		} else if (column.hasDefaultStyle())
			hCellStyle = defaultStyle;
		else
			hCellStyle = ((ExcelCellStyle)column.getStyle()).getHSSFCellStyle(workbook);
		
		currentSheet.setDefaultColumnStyle(column.getColumnIndex(), hCellStyle);
		
		for (ExcelCell cell : column.getCells()) {
			generateCell(context, cell, column.getCellType(), workbook, currentSheet);
		}
		
		// Auto-sizing runs after all cells are written, so it measures the final content; an
		// explicit positive width set after it takes precedence.
		if (column.isAutoSizeColumn())
			currentSheet.autoSizeColumn(column.getColumnIndex());
		
		short width = column.getWidth();
		if (width > 0) {
			currentSheet.setColumnWidth(column.getColumnIndex(), width);
		}
	}

	/**
	 * Takes the column's own style and sets its data format to the row-1 cell's date pattern,
	 * converted to an Excel format string for the context locale. Callers reach this only after
	 * isDateColumn, which guarantees that index 1 exists.
	 */
	private static HSSFCellStyle getDateFormatStyle(final LocalComponent component, IContext context, ExcelColumn column, final HSSFWorkbook workbook) {
		HSSFCellStyle style = ((ExcelCellStyle)column.getStyle()).getHSSFCellStyle(workbook);
		
		style.setDataFormat(workbook
			.createDataFormat()
			.getFormat(DateFormatConverter.convert(
					component.core().getLocale(context),
					column.getCells().get(1).getDateFormat()))
		);
		
		return style;
	}

	private static boolean isDateColumn(ExcelColumn column) {
		// At least two cells, the header plus one data cell, are needed before a column can count
		// as a date column.
		return column.getCells().size() > 1 && column.getCells().get(1).getCellType() == IExcelCell.CellType.DATE;
	}	
	
	private static void generateCell(IContext context, ExcelCell cell, IExcelCell.CellType columnCellType, final HSSFWorkbook workbook, final HSSFSheet currentSheet) {
		// Rows are created lazily and reused, because an earlier column of the same sheet may
		// already have made the row.
		HSSFRow currentRow = currentSheet.getRow(cell.getRow());
		if (currentRow == null) {
			currentRow = currentSheet.createRow(cell.getRow());
			// default row height in points
			currentRow.setHeightInPoints(12.75F);
		}

		HSSFCell hCell = currentRow.getCell(cell.getColumn());
		if (hCell == null)
			hCell = currentRow.createCell(cell.getColumn());

		// A column-level cell type takes priority over the cell's own type.
		IExcelCell.CellType cellType = columnCellType == null ? cell.getCellType() : columnCellType;
		if (StringUtils.isNotEmpty(cell.getContent())) {
			switch (cellType) {
			// Boolean cells are written as text, not as Excel booleans.
			case BOOLEAN: 
				hCell.setCellType(CellType.STRING);
				hCell.setCellValue(new HSSFRichTextString(cell.getContent()));
				break;
			case NUMERIC:
				hCell.setCellType(CellType.NUMERIC);
				// Text that does not parse as a double is kept as a string value; for example
				// "12.5" becomes the number 12.5, while "12a" stays text.
				try {
					hCell.setCellValue(Double.parseDouble(cell.getContent()));
				} catch (NumberFormatException e) {
					hCell.setCellValue(new HSSFRichTextString(cell.getContent()));
				}
				break;
			case STRING:
				hCell.setCellType(CellType.STRING);
				hCell.setCellValue(new HSSFRichTextString(cell.getContent()));
				break;
			case DATE:
				hCell.setCellType(CellType.NUMERIC);
				hCell.setCellValue(prepareDateValue(context, cell));
				break;
			default:
				throw new DravivoRuntimeException("Unknown Excel cell type: " + cellType);
			}
		} else {
			// Empty content writes no value, but a date-typed cell is still marked numeric so it
			// keeps the numeric cell type.
			if (cellType == IExcelCell.CellType.DATE) {
				hCell.setCellType(CellType.NUMERIC);
			}
			//this passes the style but no value
			hCell.setCellValue((String)null);
		}

		//override style with custom style if applicable
		if (!cell.hasDefaultStyle())
			hCell.setCellStyle(((ExcelCellStyle)cell.getStyle()).getHSSFCellStyle(workbook));
	
		//alter the row height if the new cell is higher
		float currentRowHeight = cell.getHeight();
		// Row height only grows: a 20-point cell raises a 12.75-point row to 20, while a 10-point
		// cell leaves it unchanged.
		if (currentRow.getHeightInPoints() < currentRowHeight)
			currentRow.setHeightInPoints(currentRowHeight);
	}

	/**
	 * Parses the cell text with the cell's own date format, and a parse failure becomes an
	 * unchecked DravivoRuntimeException that aborts the export. Localized cells target the session
	 * time zone, falling back to the JVM default, which then leaves the date unshifted. Other
	 * cells target UTC.
	 */
	private static Date prepareDateValue(IContext context, ExcelCell cell) {
		Date date;
		
		try {
			date = cell.getDateFormat().parse(cell.getContent());
		} catch (ParseException e) {
			throw new DravivoRuntimeException(e);
		}

		return convertDateToRightTimeZone(date, cell.shouldLocalize() ? 
				(context.getSession().getTimeZone() == null ? TimeZone.getDefault() : context.getSession().getTimeZone()) 
				: TimeZoneUtil.utcTimeZone());
	}

	/**
	 * Shifts the date from the default JVM timezone to the given timezone.
	 * The default JVM timezone offset is subtracted (unless the JVM runs in UTC) and the offset of the
	 * given timezone is added (unless it is UTC). If the given timezone is the JVM default, the date is returned unchanged.
	 * 
	 * @param date	The date of the excel cell
	 * @param timezone The timezone the date should be shown in
	 * @return the shifted date
	 */
	private static Date convertDateToRightTimeZone(Date date, TimeZone timezone) {
		if (timezone.getID().equals(TimeZone.getDefault().getID()))
			return date;
		
		// Example with the JVM at UTC+1 and a UTC+3 target: newOffset = -3600000 + 10800000 =
		// 7200000 ms, so the date moves two hours later. Both offsets are read at the date's own
		// instant, so daylight-saving rules apply as of that date.
		int newOffset = 0;
		// no action under UTC
		if (!TimeZone.getDefault().getID().equals(TimeZoneUtil.utcTimeZone().getID())) {
			newOffset -= TimeZone.getDefault().getOffset(date.getTime());
		}
		if (!timezone.getID().equals(TimeZoneUtil.utcTimeZone().getID())) {
			newOffset += timezone.getOffset(date.getTime());
		}
		return new Date(date.getTime() + newOffset);
	}

	/**
	 * Writes the workbook into a buffer backed by the configured temp path and takes an input
	 * stream over it before closing the buffer; storeFileDocumentContent reads that stream
	 * afterwards. Any IOException is wrapped in a CoreException.
	 */
	private static void storeWorkbook(final HSSFWorkbook workbook, final LocalComponent component, IContext context, IDravivoObject document, String template) throws CoreException {
		try {
			final LowMemoryOutputStream buffer = LowMemoryOutputStream.withAutomaticCleanup(component.configuration().getTempPath());
			workbook.write(buffer);

			final InputStream content = buffer.getInputStream();
			
			
			buffer.close();
			
			component.core().storeFileDocumentContent(context, document, template, content);
		} catch (final IOException ioe) {
			throw new CoreException(ioe);
		}
	}

	@Override
	public IExcelGrid createExcelGrid() {
		return new ExcelGrid();
	}
}
