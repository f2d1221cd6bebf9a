/*
 * Builds a CSV or Excel file from a grid's rows and hands it to the client as a download. execute
 * wraps the request parameters in an ExportCoreAction, runs it through the action manager
 * asynchronously and stores the returned future under the client's async id. The inner action
 * picks one of two paths: an XPath constraint that is counted, checked against the row limit and
 * then retrieved, or an explicit list of identifiers. Both paths choose CSV or Excel from the
 * button's ExportInformation. Every resulting PrivateFileDocument is flagged DeleteAfterDownload,
 * committed and announced with a DownloadFileFeedback.
 */
package com.dravivo.webui.actions.client;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.user.RetrieveXPathAggregateSchemaAction;
import com.dravivo.basis.action.user.RetrieveXPathSchemaRawAction;
import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.basis.util.DataType;
import com.dravivo.basis.util.LowMemoryOutputStream;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.m2ee.api.MxRuntimeRequest;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modules.exportmanager.excel.ExcelExporterImpl;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.shared.util.uuid.RandomUuid;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import org.json.JSONArray;
import org.json.JSONObject;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.export.ExportDataFormatter;
import com.dravivo.webui.export.ExportDateValue;
import com.dravivo.webui.export.ExportFormattedValue;
import com.dravivo.webui.export.ExportInformation;
import com.dravivo.webui.feedback.DownloadFileFeedback;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelGridColumn;
import com.dravivo.webui.requesthandling.ClientContext;
import com.dravivo.webui.schemas.GridSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import scala.Option;
import scala.collection.immutable.Map;
import scala.concurrent.Future;
import scala.jdk.javaapi.CollectionConverters;

public class ExportAction extends ClientAction {

	/**
	 * Chosen per button through ExportInformation.exportFormat(); the export methods test only for
	 * CSV, so any other value takes the Excel path.
	 */
	public enum ExportFormat {
		EXCEL, CSV
	}

	private final ProjectModelStore modelStore;
	/**
	 * Every CSV line ends with this bare newline, including the sep hint and the header line.
	 */
	private static final java.lang.String LINE_BREAK = "\n";
	/**
	 * Number of rows fetched per query in the batched CSV export; also the step by which the
	 * offset grows.
	 */
	private final int batchSize;
	private final WebUI webUI;
	private final SchemeManager schemeManager;
	/**
	 * One exporter per ExportAction, bound to the component's runtime in the constructor and
	 * reused for every Excel export.
	 */
	private final ExcelExporterImpl excelExporterDelegate = new ExcelExporterImpl();
	private final LocalComponent component;
	private final InternalCore core;
	private final ActionManager actionManager;
	private final StoredAsyncActionRunner storedAsyncActionRunner;

	public ExportAction(final LocalComponent component, final WebUI webUI) {
		this.excelExporterDelegate.setMxRuntime(component.runtime());
		this.component = component;
		this.webUI = webUI;
		this.core = component.core();
		this.actionManager = component.actionManager();
		this.schemeManager = component.schemeManager();
		this.modelStore = webUI.getModelStore();
		this.storedAsyncActionRunner = new StoredAsyncActionRunner(webUI);
		this.setName(ClientActionNames.Export());
		// The configured batch size is a long and is narrowed here with intValue().
		batchSize = Long.valueOf(component.configuration().getCSVExportBatchSize()).intValue();
	}

	/**
	 * Returns an empty result at once; the real outcome reaches the client through the future
	 * stored under ASYNC_ID.
	 */
	@Override
	public Map<java.lang.String, Object> execute(final JSONObject params) throws Exception {
		ExportCoreAction coreAction = new ExportCoreAction(context(), params);
		Long asyncId = params.getLong(ClientActionConstants.ASYNC_ID());
		Future<java.util.Map<java.lang.String, IDravivoObject>> future = actionManager.executeAsync(coreAction, true);
		// Registers the future under the client's async id so the finished export can be collected
		// by that id later.
		storedAsyncActionRunner.runWithStoreLegacy(asyncId, context(), future);
		return ActionUtil.toScalaResult1(Maps.newHashMap());

	}

	/**
	 * Counts the matching rows before fetching any of them, so the row limit is enforced first.
	 * The count drives the CSV batching; the Excel path does not use it.
	 */
	private IDravivoObject exportGrid(final java.lang.String xPathConstraint, UUID gridId, UUID buttonId,
									 final java.util.Map<java.lang.String, java.lang.String> sort) throws Exception {
		ModelColumnGrid grid = (ModelColumnGrid) webUI.getGrid(gridId);
		final GridSchema schema = webUI.getGridSchema(grid.id());
		final ExportInformation exportInformation = ExportInformation.forButton(grid, buttonId);
		// A constraint such as "//A" becomes "COUNT(//A)".
		final java.lang.String countQuery = "COUNT(" + xPathConstraint + ")";
		final RetrieveXPathAggregateSchemaAction count = new RetrieveXPathAggregateSchemaAction(
			context(),
			countQuery,
			schema.createRetrievalSchema(),
			false,
			true);

		// The client query timeout is applied only when one is configured; each retrieval in this
		// class repeats this check.
		if (core.getConfiguration().getClientQueryTimeout() != null) {
			count.setQueryExecutionTimeout(core.getConfiguration().getClientQueryTimeout());
		}

		final long numberOfRows = count.execute();

		// Throws a UserException when the count is above the button's limit, before any rows are
		// read.
		validateNumberOfRows(numberOfRows, exportInformation.maxNumberOfRows());

		if (exportInformation.exportFormat() == ExportFormat.CSV) {
			return exportToCSV(grid, exportInformation, schema, numberOfRows, xPathConstraint, sort);
		}
		return exportToExcel(grid, exportInformation, schema, xPathConstraint, sort);
	}

	/**
	 * Identifier-based export: the limit is checked against the number of identifiers given,
	 * before anything is retrieved.
	 */
	private IDravivoObject exportGrid(final List<IDravivoIdentifier> identifiers, UUID gridId, UUID buttonId) throws Exception {

		ModelColumnGrid grid = (ModelColumnGrid) webUI.getGrid(gridId);
		final ExportInformation exportInformation = ExportInformation.forButton(grid, buttonId);

		validateNumberOfRows(identifiers.size(), exportInformation.maxNumberOfRows());

		final List<IDravivoObject> objects = core.retrieveIdList(context(), identifiers);

		// When fewer objects come back than identifiers were sent, the runtime request, if one is
		// present in the Option, is marked invalid. The export still goes on with the objects that
		// were found.
		if (objects.size() != identifiers.size()) {
			final ClientContext clientContext = context();
			clientContext.runtimeRequest().foreach((MxRuntimeRequest r) -> {
				r.markAsInvalid(clientContext);
				return null;
			});
		}

		if (exportInformation.exportFormat() == ExportFormat.CSV) {
			return exportToCSV(grid, exportInformation, objects);
		}
		return exportToExcel(grid, exportInformation, objects);
	}

	/**
	 * Writes the BOM, the optional sep hint and the headers, then pages through the rows batchSize
	 * at a time. For example, 2500 rows with a batch size of 1000 run queries at offsets 0, 1000
	 * and 2000. Output is buffered in a LowMemoryOutputStream under the temp path and then stored
	 * into a new PrivateFileDocument.
	 */
	private IDravivoObject exportToCSV(ModelColumnGrid grid,
										 ExportInformation exportInformation,
										 GridSchema schema,
										 long numberOfRows,
										 final java.lang.String xPathConstraint,
									   final java.util.Map<java.lang.String, java.lang.String> sort) throws Exception {

		long offset = 0;

		LowMemoryOutputStream output = LowMemoryOutputStream.withAutomaticCleanup(component.runtime().getConfiguration().getTempPath());
		try {

			// UTF-8 byte order mark
			output.write(new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF});

			if (exportInformation.generateExcelHint()) {
				generateExcelHint(exportInformation.delimiter(), output);
			}

			generateCSVHeaders(grid, exportInformation, output);

			while (offset < numberOfRows) {

				// Retrieves one page of rows in the given sort order, starting at the current
				// offset, which is narrowed to int.
				final RetrieveXPathSchemaRawAction requestAction = new RetrieveXPathSchemaRawAction(
					context(),
					xPathConstraint,
					false,
					false,
					schema.createRetrievalSchema(),
					Long.valueOf(offset).intValue(),
					batchSize,
					CollectionConverters.asScala(sort),
					true);

				if (core.getConfiguration().getClientQueryTimeout() != null) {
					requestAction.setQueryExecutionTimeout(core.getConfiguration().getClientQueryTimeout());
				}

				final DataTable rows = requestAction.execute();
				// Without virtual attributes the raw DataRows go straight to the formatter; with
				// them, each row is first turned into an object through the scheme manager.
				if(!schema.hasVirtualAttributes()) {
					generateCSVData(rows.getRows(), grid, exportInformation, output);
				}else{
					generateCSVData(convertDataTableToMxObjects(rows), grid, exportInformation, output);
				}

				offset += batchSize;
			}

			final InputStream exportStream = output.getInputStream();
			// The file object is created and filled under a sudo clone of the client context; its
			// name carries a random UUID.
			final IDravivoObject exportFileObject = core.instantiate(context().createSudoClone(), "System.PrivateFileDocument");
			core.storeFileDocumentContent(context().createSudoClone(), exportFileObject, "export_grid_" + RandomUuid.weakUuid() + ".csv", exportStream);

			return exportFileObject;
		} finally {
			// Closing in finally releases the buffer even when a query or a write throws.
			output.close();
		}

	}

	/**
	 * Same file layout as the batched variant, but all objects are already in memory, so the data
	 * is written in a single pass.
	 */
	private IDravivoObject exportToCSV(ModelColumnGrid grid, ExportInformation exportInformation, List<IDravivoObject> objects) throws Exception {

		LowMemoryOutputStream output = LowMemoryOutputStream.withAutomaticCleanup(component.runtime().getConfiguration().getTempPath());
		try {
			// UTF-8 byte order mark
			output.write(new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF});

			if (exportInformation.generateExcelHint()) {
				generateExcelHint(exportInformation.delimiter(), output);
			}

			generateCSVHeaders(grid, exportInformation, output);
			generateCSVData(objects, grid, exportInformation, output);

			final InputStream exportStream = output.getInputStream();
			final IDravivoObject exportFileObject = core.instantiate(context().createSudoClone(), "System.PrivateFileDocument");
			core.storeFileDocumentContent(context().createSudoClone(), exportFileObject, "export_grid_" + RandomUuid.weakUuid() + ".csv", exportStream);

			return exportFileObject;
		} finally {
			output.close();
		}

	}

	/**
	 * Writes an Excel delimiter hint such as "sep=;\n" for delimiter ";". The callers write it
	 * right after the BOM and before the headers.
	 */
	private void generateExcelHint(final java.lang.String delimiter, final LowMemoryOutputStream output)
			throws UnsupportedEncodingException, IOException {
		output.write(("sep=" + delimiter + LINE_BREAK).getBytes("UTF-8"));
	}

	/**
	 * Every grid column gets a translated caption. Quotes are doubled and the value is wrapped in
	 * quotes, so the caption Say "Hi" becomes "Say ""Hi""".
	 */
	private void generateCSVHeaders(final ModelColumnGrid grid, final ExportInformation exportInformation, final LowMemoryOutputStream output) throws IOException {
		final List<java.lang.String> headers = Lists.newArrayList();
		for (final ModelGridColumn column : CollectionConverters.asJava(grid.columns())) {
			final java.lang.String header = core.getInternationalizedString(context(), this.getTitleKey(column));
			headers.add("\"" + header.replaceAll("\"", "\"\"") + "\"");
		}

		output.write((Joiner.on(exportInformation.delimiter()).join(headers) + LINE_BREAK).getBytes("UTF-8"));
	}

	/**
	 * Each field is quoted and joined with the button's delimiter. A null value becomes an empty
	 * quoted field. Values are formatted with the Excel date type turned off.
	 */
	private void generateCSVData(final List<? extends Object> rows, ModelColumnGrid grid, ExportInformation exportInformation,
								 final LowMemoryOutputStream output) throws IOException, CoreException {
		final ExportDataFormatter dataFormatter = new ExportDataFormatter(context(), core, modelStore, exportInformation);
		for (final Object row : rows) {
			final List<java.lang.String> values = Lists.newArrayList();
			final List<ExportFormattedValue> rowValues = dataFormatter.getRowValues(grid, row, false);

			for (final ExportFormattedValue value : rowValues) {
				if (value.getValue() == null) {
					values.add("\"\"");
				} else {
					java.lang.String formattedValue = value.getValue().replaceAll("\"", "\"\"");

					// Prefix text starting with a formula character so spreadsheets don't evaluate it
					if (!value.isNumericalValue()) {
						// Only non-numerical text is touched, and the ^ anchor limits the change
						// to the first character: "=SUM(A1)" becomes a tab followed by "=SUM(A1)",
						// while a numeric -5 is left as it is.
						formattedValue = formattedValue.replaceFirst("^([-+=@])", "\t$1");
					}

					values.add("\"" + formattedValue + "\"");
				}
			}

			output.write((Joiner.on(exportInformation.delimiter()).join(values) + LINE_BREAK).getBytes("UTF-8"));
		}

	}

	/**
	 * Unlike the CSV path, this fetches the rows in a single request, passing 0 for both offset
	 * and amount. The row count was already checked by the caller.
	 */
	private IDravivoObject exportToExcel(final ModelColumnGrid grid, ExportInformation exportInformation, final GridSchema schema,
										final java.lang.String xPathConstraint,
										final java.util.Map<java.lang.String, java.lang.String> sort) throws Exception {

		final IExcelGrid excelGrid = excelExporterDelegate.createExcelGrid();

		generateExcelHeaders(grid, excelGrid);

		final RetrieveXPathSchemaRawAction requestAction = new RetrieveXPathSchemaRawAction(
			context(),
			xPathConstraint,
			false,
			false,
			schema.createRetrievalSchema(),
			0,
			0,
			CollectionConverters.asScala(sort),
			true);

		if (core.getConfiguration().getClientQueryTimeout() != null) {
			requestAction.setQueryExecutionTimeout(core.getConfiguration().getClientQueryTimeout());
		}

		final DataTable rows = requestAction.execute();
		if(!schema.hasVirtualAttributes()) {
			generateExcelData(rows.getRows(), grid, exportInformation, excelGrid);
		}else{
			generateExcelData(convertDataTableToMxObjects(rows), grid, exportInformation, excelGrid);
		}

		// The workbook holds one sheet built from this grid. It is written into a new
		// PrivateFileDocument whose name ends in .xls.
		return excelExporterDelegate.generateXLS(
				context().createSudoClone(),
				core.instantiate(context().createSudoClone(), "System.PrivateFileDocument"),
				"export_grid_" + RandomUuid.weakUuid() + ".xls",
				Collections.singletonList(excelGrid));

	}

	/**
	 * Excel export of objects that were already retrieved; it has the same header and data steps
	 * as the XPath variant.
	 */
	private IDravivoObject exportToExcel(final ModelColumnGrid grid, ExportInformation exportInformation, List<IDravivoObject> objects) throws Exception {

		final IExcelGrid excelGrid = excelExporterDelegate.createExcelGrid();

		generateExcelHeaders(grid, excelGrid);
		generateExcelData(objects, grid, exportInformation, excelGrid);

		return excelExporterDelegate.generateXLS(
			context().createSudoClone(),
			core.instantiate(context().createSudoClone(), "System.PrivateFileDocument"),
			"export_grid_" + RandomUuid.weakUuid() + ".xls",
			Collections.singletonList(excelGrid));

	}

	/**
	 * Writes the translated captions into row 0. colCount advances only for columns that are
	 * written, so a skipped column would move every later header one place to the left.
	 */
	private void generateExcelHeaders(final ModelColumnGrid grid, final IExcelGrid excelGrid) {
		int colCount = 0;
		for (final ModelGridColumn column : CollectionConverters.asJava(grid.columns())) {
			final java.lang.String titleKey = this.getTitleKey(column);
			if (titleKey == null) {
				continue;
			}

			final IExcelColumn excelColumn = excelGrid.getColumn(colCount);
			excelColumn.setAutoSizeColumn(true);
			final IExcelCell cell = excelColumn.getCell(0);

			cell.setContent(core.getInternationalizedString(context(), titleKey));
			cell.setCellType(IExcelCell.CellType.STRING);

			final IExcelCellStyle cellStyle = cell.getStyle();
			cellStyle.setTextDecoration(true, false, false, false);
			cell.setStyle(cellStyle);

			++colCount;
		}
	}

	/**
	 * Data rows start at index 1, below the header row. Values are read by column position, so
	 * getRowValues must return at least one value for each grid column, or value.get throws.
	 */
	private void generateExcelData(final List<? extends Object> rows, ModelColumnGrid grid, ExportInformation exportInformation,
								   final IExcelGrid excelGrid) throws CoreException {
		int rowIndex = 1;
		ExportDataFormatter dataFormatter = new ExportDataFormatter(context(), core, modelStore, exportInformation);
		final boolean useExcelDateType = exportInformation.useExcelDateType();
		for (final Object row : rows) {
			List<ExportFormattedValue> value = dataFormatter.getRowValues(grid, row, useExcelDateType);
			for (int colIndex = 0; colIndex < grid.columns().size(); ++colIndex) {
				buildCell(excelGrid, rowIndex, colIndex, grid.columns().apply(colIndex), value.get(colIndex), useExcelDateType);
			}
			++rowIndex;
		}
	}

	private void buildCell(final IExcelGrid excelGrid, final int rowIndex, final int colIndex, final ModelGridColumn column,
			ExportFormattedValue value, boolean useExcelDateType) {

		final IExcelColumn excelColumn = excelGrid.getColumn(colIndex);
		final IExcelCell cell = excelColumn.getCell(rowIndex);

		// A cell type is set only for mapped data types; every other column keeps the exporter's
		// default cell type.
		final IExcelCell.CellType cellType = getCellType(column, useExcelDateType);
		if (cellType != null) {
			cell.setCellType(cellType);
		}

		// For Decimal columns the number format is derived from the column's precision and put on
		// the column style; this happens again for each cell of the column.
		if (getColumnType(column) == IDataType.DataTypeEnum.Decimal) {
			final IExcelCellStyle style = excelColumn.getStyle();
			final int precision = column.formattingInfo().decimalPrecision();
			style.setDataFormat(getDecimalPattern(precision));
			excelColumn.setStyle(style);
		}

		cell.setContent(value.getValue());

		// The cast relies on isDateValue() being true only for ExportDateValue instances, which
		// carry their own format and localize flag.
		if (value.isDateValue()) {
			ExportDateValue dateValue = (ExportDateValue) value;
			cell.setDateFormat(dateValue.getFormat());
			cell.setLocalize(dateValue.shouldLocalize());
		}
	}

	/**
	 * AutoNumber, Integer, Long and Decimal map to NUMERIC. Datetime maps to DATE only when
	 * useExcelDateType is set. Boolean maps to BOOLEAN, and everything else returns null.
	 */
	private IExcelCell.CellType getCellType(final ModelGridColumn column, boolean useExcelDateType) {
		IExcelCell.CellType cellType = null;
		final IDataType.DataTypeEnum dataType = getColumnType(column);
		if (dataType == IDataType.DataTypeEnum.AutoNumber ||
				dataType == IDataType.DataTypeEnum.Integer ||
				dataType == IDataType.DataTypeEnum.Long ||
				dataType == IDataType.DataTypeEnum.Decimal) {
			cellType = IExcelCell.CellType.NUMERIC;
		} else if (dataType == IDataType.DataTypeEnum.Datetime && useExcelDateType) {
			cellType = IExcelCell.CellType.DATE;
		} else if (dataType == IDataType.DataTypeEnum.Boolean) {
			cellType = IExcelCell.CellType.BOOLEAN;
		}

		return cellType;
	}

	/**
	 * Resolves the column's kind string to a data type. Enumeration lookups go through the scheme
	 * manager, and Option.apply turns a null result into None.
	 */
	private IDataType.DataTypeEnum getColumnType(final ModelGridColumn column) {
		return DataType.apply(column.columnKindString(),
			columnKindString -> Option.apply(schemeManager.getEnumeration(columnKindString))
		).getType();
	}

	/**
	 * The caption's id, as text, serves as the key for translation lookups.
	 */
	private java.lang.String getTitleKey(final ModelGridColumn column) {
		return String.valueOf(column.caption().id());
	}

	/**
	 * This builds a pattern with precision zeros after the point. For example, precision 2 gives
	 * "#,##0.00". Precision 0 gives "#,##0" with no point.
	 */
	private java.lang.String getDecimalPattern(final int precision) {
		// Any precision below 1, negative values included, skips the point and the loop and gives
		// "#,##0".
		java.lang.String format = precision > 0 ? "#,##0." : "#,##0";
		for (int i = 0; i < precision; ++i) {
			format += "0";
		}
		return format;
	}

	/**
	 * Turns each DataRow into an object through the scheme manager, in the same order, using this
	 * action's context.
	 */
	private List<IDravivoObject> convertDataTableToMxObjects(DataTable table) throws CoreException {
		List<IDravivoObject> data = Lists.newArrayList();
		for (DataRow row : table.getRows()) {
			data.add(schemeManager.getInstance(this.getContext(), row));
		}
		return data;
	}

	/**
	 * The comparison is strict, so a count exactly equal to the limit is allowed. The message is
	 * looked up through the system text key mapping, with the limit passed in as its argument.
	 */
	private void validateNumberOfRows(final long numberOfRows, final long maxNumberOfRows) {
		if(numberOfRows > maxNumberOfRows) {

			final java.lang.String key = this.modelStore.getSystemTextKeyMapping().get("dravivo.platform.export_max_rows_exceeded");
			final java.lang.String msg = core.getInternationalizedString(context(), key, null, maxNumberOfRows);

			throw new UserException(UserException.ExceptionCategory.Custom, msg);
		}
	}

	/**
	 * An inner, non-static class, so its execute reaches the outer action's core, component and
	 * export methods.
	 */
	class ExportCoreAction extends CoreAction<java.util.Map<java.lang.String, IDravivoObject>> {

		private final JSONObject params;

		ExportCoreAction(ClientContext clientContext, JSONObject params) {
			super(clientContext);
			this.params = params;
		}

		/**
		 * Narrows the stored context to ClientContext, the type passed in by the constructor.
		 */
		@Override
		public ClientContext getContext() {
			return (ClientContext) super.getContext();
		}

		/**
		 * The presence of the XPATH key chooses the path: XPath with a SORT array, otherwise a
		 * GUIDS array. Grid and button ids are always read, and getString throws a JSONException
		 * when one is missing.
		 */
		@Override
		public java.util.Map<java.lang.String, IDravivoObject> execute() throws Exception {
			final java.lang.String gridIdStr = params.getString(ClientActionConstants.GRID_ID());
			final java.lang.String buttonIdStr = params.getString(ClientActionConstants.BUTTON_ID());

			// UUID.fromString throws IllegalArgumentException on a malformed id.
			final UUID id = UUID.fromString(gridIdStr);
			final UUID buttonId = UUID.fromString(buttonIdStr);

			final IDravivoObject result;

			if (params.has(ClientActionConstants.XPATH())) {
				final java.lang.String xPath = params.getString(ClientActionConstants.XPATH());
				final JSONArray sort = params.getJSONArray(ClientActionConstants.SORT());
				final java.lang.String objectType = ActionUtil.getObjectType(xPath);
				// The sort map is built for the object type taken from the XPath.
				final java.util.Map<java.lang.String, java.lang.String> sortParts = ActionUtil.buildSortMap(core, objectType, sort);
				result = exportGrid(xPath, id, buttonId, sortParts);
			} else {
				final JSONArray guids = params.getJSONArray(ClientActionConstants.GUIDS());
				List<java.lang.Object> guidsConverted = ActionUtil.convertJSONArray(guids);
				List<IDravivoIdentifier> dravivoIdentifiers = toDravivoIdentifier(guidsConverted);
				result = exportGrid(dravivoIdentifiers, id, buttonId);
			}

			// The flag is set and committed under a sudo clone, so the stored file is marked to be
			// deleted after download.
			result.setValue(getContext().createSudoClone(), "DeleteAfterDownload", true);
			core.commit(getContext().createSudoClone(), result);

			// Queues a feedback on the client context so that the client downloads the stored
			// file.
			final DownloadFileFeedback feedback = new DownloadFileFeedback(result, false);
			getContext().addFeedback(feedback);

			// Returns the file object under the MXOBJECT key.
			return ImmutableMap.of(ClientActionConstants.MXOBJECT(), result);
		}

		/**
		 * Each id is turned into a string and parsed against the component's scheme manager,
		 * keeping the list order.
		 */
		private List<IDravivoIdentifier> toDravivoIdentifier(final List<? extends java.lang.Object> ids) {
			return ids.stream().map(id -> DravivoIdentifier.of(id.toString(), component.schemeManager())).collect(Collectors.toList());
		}
	}
}
