/*
 * Builds a legacy .xls (HSSF) workbook from grids of cells and stores it as the content of a
 * file-document object. Callers either pass prepared grids, or pass OQL queries whose result
 * tables are first turned into grids, with a header in row 0 and the values as text from row 1 on.
 * generateWorkbook makes one sheet per grid. For each column it sets a default style, writes the
 * cells, then applies auto-size and width. storeWorkbook streams the bytes through a buffer backed
 * by the temp path into the file document. The runtime reference must be injected by the component
 * framework before either generateXLS overload runs.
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
   * Main-component access used for OQL queries, locale lookup, the temp path and file storage.
   */
  private MxRuntime mxRuntime;

  @Reference
  public void setMxRuntime(MxRuntime mxRuntime) {
    this.mxRuntime = mxRuntime;
  }

  /**
   * The file object is validated before any workbook is built, so a bad target fails early. The
   * same file object is returned, now holding the written content.
   */
  @Override
  public IDravivoObject generateXLS(IContext context, IDravivoObject fileObject, String documentName, List<IExcelGrid> excelGrids) throws CoreException {
    checkFileObject(fileObject);

    LocalComponent component = mxRuntime.getMainComponent();

    HSSFWorkbook workbook = generateWorkbook(component, context, excelGrids);

    storeWorkbook(workbook, component, context, fileObject, documentName);

    return fileObject;
  }

  /**
   * Each query becomes one grid, in query order. When headers is non-null it needs at least as
   * many entries as the result has columns, since headers.get(columnIndex) is read for every
   * column.
   */
  @Override
  public IDravivoObject generateXLS(IContext context, IDravivoObject fileObject, String documentName, List<String> oqlQueries, boolean autoSize, List<String> headers) throws CoreException {
    List<IExcelGrid> grids = new ArrayList<>();

    LocalComponent component = mxRuntime.getMainComponent();
    for (String oql : oqlQueries) {
      IDataTable table = component.core().retrieveOQLDataTable(context, oql);

      ExcelGrid grid = new ExcelGrid();

      int columnIndex = 0;
      for (IDataColumnSchema column : table.getSchema().getColumnSchemas()) {
        ExcelColumn excelColumn = grid.getColumn(columnIndex);
        if(autoSize)
        	excelColumn.setAutoSizeColumn(true);
        ExcelCell cell = excelColumn.getCell(0);
        if (headers == null)
          cell.setContent(column.getName());
        else
          cell.setContent(headers.get(columnIndex));
        // The header cell's style is fetched, given its first text-decoration flag and set back,
        // so only row 0 carries this decoration.
        IExcelCellStyle style = cell.getStyle();
        style.setTextDecoration(true, false, false, false);
        cell.setStyle(style);
        columnIndex++;
      }

      // Data starts at row 1 because row 0 holds the header.
      int rowIndex = 1;
      for (IDataRow row : table.getRows()) {
        // Every value is written as its String.valueOf text, so for example the number 42 becomes
        // the content "42".
        int columnCount = row.getSchema().getColumnCount();
        for (int i = 0; i < columnCount; i++) {
          ExcelColumn column = grid.getColumn(i);
          ExcelCell cell = column.getCell(rowIndex);
          // A null column value becomes an empty cell.
          Object value = row.getValue(context, i);
          cell.setContent(value == null ? "" : String.valueOf(value));
        }
        rowIndex++;
      }


      grids.add(grid);
    }

    // Delegates to the grid overload, which performs the file-object check and the storage step.
    return generateXLS(context, fileObject, documentName, grids);

  }

  /**
   * Grids are handled in list order, so sheet order matches list order, and unnamed grids get the
   * library's default sheet name. Each grid must be an ExcelGrid and any default style an
   * ExcelCellStyle, because both are cast.
   */
  protected static HSSFWorkbook generateWorkbook(LocalComponent component, IContext context, List<IExcelGrid> excelGrids) {
    HSSFWorkbook workbook = new HSSFWorkbook();

    for (IExcelGrid excelGrid : excelGrids) {
      HSSFSheet sheet;
      if (excelGrid.getName() == null) {
        sheet = workbook.createSheet();
      } else {
        sheet = workbook.createSheet(excelGrid.getName());
      }

      HSSFCellStyle defaultStyle;
      if (excelGrid.getDefaultStyle() != null) {
        defaultStyle = ((ExcelCellStyle) excelGrid.getDefaultStyle()).getHSSFCellStyle(workbook);
      } else {
        // Without a grid default, a new empty style is created in the workbook for this sheet.
        defaultStyle = workbook.createCellStyle();
      }

      for (ExcelColumn column : ((ExcelGrid) excelGrid).getColumns()) {
        generateColumn(component, context, column, workbook, sheet, defaultStyle);
      }
    }

    return workbook;
  }

  /**
   * Rejects null and any object whose meta object is not a file document, both as CoreException.
   */
  private void checkFileObject(IDravivoObject fileObject) throws CoreException {
    if (fileObject == null) {
      throw new CoreException("File object should not be null");
    }
    if (!fileObject.getMetaObject().isFileDocument()) {
      throw new CoreException("The file object should be a subclass of System.FileDocument");
    }
  }

  /**
   * Order matters here. The column style is set before cells are written. Cells are written before
   * autoSizeColumn, so sizing measures real content. An explicit width set afterwards overrides
   * the auto size.
   */
  private static void generateColumn(LocalComponent component, IContext context, ExcelColumn column, HSSFWorkbook workbook, HSSFSheet sheet, HSSFCellStyle defaultStyle) {

    HSSFCellStyle hssfColumnCellStyle;

    // Date columns always get the date-format style, even when the column has the default style.
    if (isDateColumn(column)) {
      hssfColumnCellStyle = getDateFormatStyle(component, context, column, workbook);
    } else {
      if (column.hasDefaultStyle())
        hssfColumnCellStyle = defaultStyle;
      else
        hssfColumnCellStyle = ((ExcelCellStyle) column.getStyle()).getHSSFCellStyle(workbook);
    }

    sheet.setDefaultColumnStyle(column.getColumnIndex(), hssfColumnCellStyle);


    for (ExcelCell cell : column.getCells()) {
      generateCell(context, cell, column.getCellType(), workbook, sheet);
    }


    if (column.isAutoSizeColumn()) {
      sheet.autoSizeColumn(column.getColumnIndex());
    }

    // Width is in the library's units of 1/256 of a character. Zero or negative keeps whatever
    // width the sizing step left.
    short width = column.getWidth();
    if (width > 0) {
      sheet.setColumnWidth(column.getColumnIndex(), width);
    }
  }

  /**
   * The date pattern is taken from the column's second cell, the first after the header. It is
   * converted, using the context's locale, into an Excel number format, and that format is put on
   * the column's own style.
   */
  private static HSSFCellStyle getDateFormatStyle(LocalComponent component, IContext context, ExcelColumn column, HSSFWorkbook workbook) {
    HSSFCellStyle hssfCellStyle;
    hssfCellStyle = ((ExcelCellStyle) column.getStyle()).getHSSFCellStyle(workbook);
    hssfCellStyle.setDataFormat(
        workbook.createDataFormat().getFormat(
            DateFormatConverter.convert(
                component.core().getLocale(context),
                column.getCells().get(1).getDateFormat()
            )
        )
    );
    return hssfCellStyle;
  }

  private static boolean isDateColumn(ExcelColumn column) {
    // A column counts as a date column only if it has at least two cells and the second one is
    // DATE. A column with only a header is never a date column.
    return column.getCells().size() > 1 && column.getCells().get(1).getCellType() == IExcelCell.CellType.DATE;
  }

  /**
   * Existing row and cell objects are reused, so several columns can fill the same row. A non-null
   * column cell type overrides the cell's own type.
   */
  private static void generateCell(IContext context, ExcelCell excelCell, IExcelCell.CellType columnCellType, HSSFWorkbook workbook, HSSFSheet sheet) {
    HSSFRow row = sheet.getRow(excelCell.getRow());
    if (row == null) {
      row = sheet.createRow(excelCell.getRow());
      // New rows start at 12.75 points, and the height check at the end can only raise this.
      row.setHeightInPoints(12.75f); //Default row height in Excel (in points)
    }

    HSSFCell hssfCell = row.getCell(excelCell.getColumn());
    if (hssfCell == null) {
      hssfCell = row.createCell(excelCell.getColumn());
    }

    CellType pOICellType;
    IExcelCell.CellType mxCellType = columnCellType == null ? excelCell.getCellType() : columnCellType;

    // Null or empty content skips the type switch and clears the cell instead.
    if (StringUtils.isNotEmpty(excelCell.getContent())) {

      switch (mxCellType) {
        case BOOLEAN:
          pOICellType = CellType.STRING;

          hssfCell.setCellType(pOICellType);
          hssfCell.setCellValue(new HSSFRichTextString(excelCell.getContent()));
          break;
        // Content that does not parse as a double, for example "12a", is still written, but as
        // text.
        case NUMERIC:
          pOICellType = CellType.NUMERIC;
          hssfCell.setCellType(pOICellType);

          double numValue;
          try {
            numValue = Double.parseDouble(excelCell.getContent());
            hssfCell.setCellValue(numValue);
          } catch (NumberFormatException e) {
            hssfCell.setCellValue(new HSSFRichTextString(excelCell.getContent()));
          }
          break;
        case STRING:
          pOICellType = CellType.STRING;
          hssfCell.setCellType(pOICellType);

          hssfCell.setCellValue(new HSSFRichTextString(excelCell.getContent()));
          break;
        // Dates are stored as numeric cells. The visible format comes from the column style built
        // in getDateFormatStyle.
        case DATE:
          pOICellType = CellType.NUMERIC;
          hssfCell.setCellType(pOICellType);

          hssfCell.setCellValue(prepareDateValue(context, excelCell));

          break;

        default:
          throw new DravivoRuntimeException("Unknown Excel cell type: " + mxCellType);
      }
    } else {

      // An empty date cell is still typed numeric before its value is cleared.
      if (mxCellType == IExcelCell.CellType.DATE) {
        pOICellType = CellType.NUMERIC;
        hssfCell.setCellType(pOICellType);
      }

      hssfCell.setCellValue((String) null);
    }

    // A cell's own style, when set, replaces the column default on that cell only.
    if (!excelCell.hasDefaultStyle())
      hssfCell.setCellStyle(((ExcelCellStyle) excelCell.getStyle()).getHSSFCellStyle(workbook));

    // The row grows to its tallest cell. A 20-point cell in a 12.75-point row raises it to 20,
    // while a 10-point cell leaves it unchanged.
    float cellHeight = excelCell.getHeight();
    if (row.getHeightInPoints() < cellHeight) {
      row.setHeightInPoints(cellHeight);
    }
  }

  /**
   * Content is parsed with the cell's own date format, and unparsable content aborts the export
   * with a runtime exception. Localized cells use the session time zone, falling back to the JVM
   * default; all other cells use UTC.
   */
  private static Date prepareDateValue(IContext context, ExcelCell excelCell) {
    Date date;
    try {
      date = excelCell.getDateFormat().parse(excelCell.getContent());
    } catch (ParseException e) {
      throw new DravivoRuntimeException(e);
    }

    TimeZone timeZone;
    if (excelCell.shouldLocalize()) {
      timeZone = context.getSession().getTimeZone();
      if (timeZone == null)
        timeZone = TimeZone.getDefault();
    } else
      timeZone = TimeZoneUtil.getUTCTimeZone();

    return convertDateToRightTimeZone(date, timeZone);
  }

  /**
   * The offset subtracts the JVM default zone's offset and adds the target zone's offset, both
   * taken at the date's instant so daylight saving is included. Example: a default zone of +01:00
   * and a UTC target give -3,600,000 ms, one hour back. A UTC default and a +02:00 target give
   * +7,200,000 ms.
   */
  private static Date convertDateToRightTimeZone(Date date, TimeZone timeZone) {
    if (timeZone.getID() == TimeZone.getDefault().getID())
      return date;

    int offset = 0;
    if (TimeZone.getDefault().getID() != TimeZoneUtil.getUTCTimeZone().getID())
      offset -= TimeZone.getDefault().getOffset(date.getTime());

    if (timeZone.getID() != TimeZoneUtil.getUTCTimeZone().getID())
      offset += timeZone.getOffset(date.getTime());

    return new Date(date.getTime() + offset);
  }

  /**
   * The workbook is written into a LowMemoryOutputStream rooted at the configured temp path, which
   * is closed before rethrowing if the write fails. Its input stream is then handed to core
   * storage under documentName. Any IOException, from writing or from storing, surfaces as
   * CoreException.
   */
  private static void storeWorkbook(HSSFWorkbook workbook, LocalComponent component, IContext context, IDravivoObject fileObject, String documentName) throws CoreException {
    try {
      LowMemoryOutputStream tmpStream = new LowMemoryOutputStream(component.configuration().getTempPath());
      try {
        workbook.write(tmpStream);
      } catch (IOException e) {
        tmpStream.close();
        throw e;
      }
      InputStream tmpInPutStream = tmpStream.getInputStream();
      tmpStream.close();
      component.core().storeFileDocumentContent(context, fileObject, documentName, tmpInPutStream);
    } catch (IOException e) {
      throw new CoreException(e);
    }
  }

  /**
   * Returns a new, empty ExcelGrid, the concrete type that generateWorkbook casts to.
   */
  @Override
	public IExcelGrid createExcelGrid() {
		return new ExcelGrid();
	}

}
