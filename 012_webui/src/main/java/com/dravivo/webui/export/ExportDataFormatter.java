/*
 * Converts one grid row, given as a data row or a Dravivo object, into a list of typed export
 * values, one per column. getRowValues builds each column's attribute path and either reads the
 * attribute directly or walks its association steps through getReferenceValue. getReferenceValue
 * recurses once per step and reads the final attribute with getPrimitiveValue. getFormattedValue
 * then picks the value type from the attribute's meta primitive, using getDateFormat and
 * getDecimalFormat, which read the export settings, the project store and the context's locale,
 * language and time zone. The formatter keeps no state between calls.
 */
package com.dravivo.webui.export;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dravivo.basis.connectionbus.data.DataColumnSchema;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.MetaObjectPath;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.webui.actions.client.ExportAction;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelDateFormat;
import com.dravivo.webui.model.forms.ModelGridColumn;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Turns grid rows (data rows or Dravivo objects) into per-column export values, applying the grid's
 * date and number formatting and the export's separators.
 */
public class ExportDataFormatter {
    private final IContext context;
    /**
     * Supplies the export format, the group and decimal separators, and whether the grid's own
     * date formats are used.
     */
    private final ExportInformation exportInformation;
    private final ICore core;
    private final ProjectModelStore projectStore;
    
    public ExportDataFormatter(IContext context, ICore core, ProjectModelStore projectStore, ExportInformation exportInformation) {
        this.context = context;
        this.projectStore = projectStore;
        this.exportInformation = exportInformation;
        this.core = core;
    }
    
    /**
     * Returns values in column order, except that primary-key columns of a DataRow are left out,
     * so the list can be shorter than grid.columns(). useWidgetFormat is passed down as
     * valueIfPossible and only decides whether dates come back as ExportDateValue or
     * ExportStringValue.
     */
    public List<ExportFormattedValue> getRowValues(ModelColumnGrid grid, Object data, boolean useWidgetFormat) throws CoreException {
        List<ExportFormattedValue> rowValues = Lists.newArrayList();
        for (ModelGridColumn column : CollectionConverters.asJava(grid.columns())) {
            // The column path is relative to the grid entity, so the entity is prefixed to get a
            // full attribute path.
            AttributePath path = AttributePath.apply(grid.entity() + "/" + column.attributePath());
            if (data instanceof DataRow) {
                // Only DataRow input is checked against its table schema; Dravivo objects are
                // never skipped here.
                DataColumnSchema dataColumnSchema = ((DataRow)data).getDataTable().getSchema().getColumnSchema(path.attributeName());
                // Skip primary keys
                if (dataColumnSchema != null && dataColumnSchema.isPrimaryKey()) {
                    continue;
                }
            }

            List<MetaObjectPath.Step> steps = CollectionConverters.asJava(path.metaObjectPath().get().steps());
            ExportFormattedValue value;
            // No association steps means the attribute belongs to the row itself; otherwise the
            // row is wrapped in a one-element list as the starting data for the walk.
            if (steps.size() == 0) {
                value = getPrimitiveValue(data, column, path, useWidgetFormat);
            } else {
                value = getReferenceValue(Lists.newArrayList(data), steps.iterator(), column, path, useWidgetFormat);
            }
            rowValues.add(value);
        }
        return rowValues;
    }
    
    /**
     * Reads the attribute from an IDataRow or IDravivoObject; a missing column, no read access or
     * any other data type leaves the value null, which getFormattedValue turns into empty text or,
     * for dates, a null date value.
     */
    private ExportFormattedValue getPrimitiveValue(Object data, ModelGridColumn column, AttributePath path, boolean valueIfPossible) {
        Object objectValue = null;
        if (data instanceof IDataRow) {
            IDataRow dataRow = (IDataRow)data;
            if (dataRow.hasColumn(path.attributeName())) {
                if (dataRow.hasReadAccess(dataRow.getColumnIndex(path.attributeName()))) {
                    objectValue = dataRow.getValue(context, path.attributeName());
                }
            }
        } else if (data instanceof IDravivoObject) {
            IDravivoObjectMember member = ((IDravivoObject)data).getMember(context, path.attributeName());
            if (member.hasReadAccess(context)) {
                objectValue = member.getValue(context);
            }
        }
        // The meta primitive comes from the path, not the data, so the type is the same for every
        // row.
        IMetaPrimitive metaPrimitive = path.metaPrimitive(core);
        return getFormattedValue(metaPrimitive, column, objectValue, valueIfPossible);
    }
    
    /**
     * Walks one association step per call, sharing the iterator so each recursion level sees only
     * the remaining steps. Until the last step, data must hold exactly one object; when steps run
     * out, every object reached is read and the results are merged into one value. data is never
     * empty here: the caller passes a one-element list and recursion happens only with a non-empty
     * table or id list.
     */
    private ExportFormattedValue getReferenceValue(List<?> data, Iterator<MetaObjectPath.Step> steps, ModelGridColumn column, AttributePath path, boolean useWidgetFormat) throws CoreException {
        if (!steps.hasNext()) {
            List<ExportFormattedValue> values = Lists.newArrayList();
            for (Object refObject : data) {
                values.add(getPrimitiveValue(refObject, column, path, useWidgetFormat));
            }

            List<String> valuesAsString = Lists.newArrayList();
            for (ExportFormattedValue value : values) {
                valuesAsString.add(value.getValue());
            }

            // A single numeric value keeps its numeric type; several numbers are joined into text
            // instead.
            if (values.size() == 1) {
                if (values.get(0).isNumericalValue()) {
                    return new ExportNumericalValue(values.get(0).getValue());
                }
            }

            // Null texts, possible for dates, are dropped, so values "a", null and "b" join to
            // "a,b".
            String joinedValue = Joiner.on(",").skipNulls().join(valuesAsString);
            
            // All values come from the same attribute, so the first one's type stands for all of
            // them.
            if (!values.get(0).isDateValue()) {
                return new ExportStringValue(joinedValue);
            }
            ExportDateValue dateValue = (ExportDateValue) values.get(0);
            // An empty join becomes a null date; the format and localization flag are copied from
            // the first value.
            return new ExportDateValue(joinedValue.isEmpty()?null:joinedValue, dateValue.getFormat(), dateValue.shouldLocalize());
        }

        // The step is consumed before the size check, so the iterator advances even when this call
        // then throws.
        String associationName = steps.next().associationName();
        if (data.size() == 1) {
            
            // Default result when the association is absent, unreadable or empty: a null date for
            // date attributes, otherwise empty text, so the column still gets a typed cell.
            IMetaPrimitive metaPrimitive = path.metaPrimitive(core);
            ExportFormattedValue formattedValue;
            if (metaPrimitive.getType() == IMetaPrimitive.PrimitiveType.DateTime) {
                formattedValue = new ExportDateValue(null, getDateFormat(metaPrimitive, column), metaPrimitive.shouldLocalizeDate());
            } else {
                formattedValue = new ExportStringValue("");
            }

            Object value = data.get(0);
            if (value instanceof IDataRow) {
                IDataRow dataRow = (IDataRow)value;
                if (dataRow.hasColumn(associationName)) {
                    if (dataRow.hasReadAccess(dataRow.getColumnIndex(associationName))) {
                        Object objectValue = dataRow.getValue(context, associationName);
                        // Data-row associations arrive as nested tables; an empty table keeps the
                        // default.
                        if (objectValue instanceof IDataTable && ((IDataTable)objectValue).getRows().size() > 0) {
                            formattedValue = getReferenceValue(((IDataTable)objectValue).getRows(), steps, column, path, useWidgetFormat);
                        }
                    }
                }
            }
            else if (value instanceof IDravivoObject) {
                IDravivoObjectMember member = ((IDravivoObject)value).getMember(context, associationName);
                if (member.hasReadAccess(context)) {
                    Object objectValue = member.getValue(context);
                    if (objectValue != null) {
                        List<Object> ids = Lists.newArrayList();
                        // A List resolves through retrieveIdList and a single IDravivoIdentifier
                        // through retrieveId; any other value type leaves ids empty and keeps the
                        // default.
                        if (objectValue instanceof List) {
                            ids.addAll(core.retrieveIdList(context, (List)objectValue));
                        } else if (objectValue instanceof IDravivoIdentifier) {
                            ids.add(core.retrieveId(context, (IDravivoIdentifier)objectValue));
                        }
                        if (ids.size() > 0) {
                            formattedValue = getReferenceValue(ids, steps, column, path, useWidgetFormat);
                        }
                    }
                }
            }
            return formattedValue;
        }
        // Reached when a step that is not the last yields more than one object, such as a
        // one-to-many association in the middle of the path.
        throw new DravivoRuntimeException("Association " + associationName + " should have only one value");
    }
    
    
    /**
     * With no meta primitive, or a null value of a non-date type, the result is text: the value's
     * string, or empty text for null. Null dates go on to the DateTime case so they keep their
     * date format.
     */
    private ExportFormattedValue getFormattedValue(IMetaPrimitive metaPrimitive, ModelGridColumn column, Object objectValue, boolean valueIfPossible) {
        if (metaPrimitive != null && !isNoneDateValueNull(metaPrimitive, objectValue)) {
            // For CSV, decimals get the column's precision and the export separators before the
            // type switch, so the Decimal case below only serves other formats.
            if (metaPrimitive.isDecimal() && exportInformation.exportFormat() == ExportAction.ExportFormat.CSV) {
                DecimalFormat decimalFormat = getDecimalFormat(column.formattingInfo().decimalPrecision());
                return new ExportNumericalValue(decimalFormat.format(objectValue));
            }

            switch (metaPrimitive.getType()) {
            case Enum:
                // Enum values are looked up by the stored value; an unknown value is exported as
                // its raw string instead of a translated caption.
                IMetaEnumValue enumValue = (IMetaEnumValue) metaPrimitive.getEnumeration().getEnumValues().get(objectValue);
                if (enumValue == null) {
                    return new ExportStringValue(String.valueOf(objectValue));
                }
                return new ExportStringValue(core.getInternationalizedString(context, enumValue.getI18NCaptionKey()));
            case Boolean:
                // True and false are mapped through the project's system text keys and then
                // translated into the context's language.
                Map<String, String> systemMapping = projectStore.getSystemTextKeyMapping();
                if ((Boolean) objectValue) {
                    return new ExportStringValue(core.getInternationalizedString(context, systemMapping.get("mxui.common.true")));
                } else {
                    return new ExportStringValue(core.getInternationalizedString(context, systemMapping.get("mxui.common.false")));
                }
            case DateTime: {
                DateFormat dateFormat = getDateFormat(metaPrimitive, column);
                // A null date stays null rather than becoming the text "null".
                String dateValue = (objectValue == null)?null:dateFormat.format(objectValue);
                ExportFormattedValue exportValue = valueIfPossible?new ExportDateValue(dateValue, dateFormat, metaPrimitive.shouldLocalizeDate()):new ExportStringValue(dateValue);
                return exportValue;
            }
            case Integer: 
            case Decimal:
            case Long:
                // These numbers keep their plain toString form, with no grouping or precision
                // applied.
                return new ExportNumericalValue(String.valueOf(objectValue));
            default:
                return new ExportStringValue(String.valueOf(objectValue));
            }
        } else {
            return new ExportStringValue(String.valueOf(objectValue == null?"":objectValue));
        }
    }
    
    /**
     * The project store resolves a custom pattern for the context's language code and the column's
     * settings; an empty result means there is none.
     */
    private DateFormat getDateFormat(IMetaPrimitive metaPrimitive, ModelGridColumn column) {

        String customFormat = projectStore.getCustomDateFormatPattern(core.getLanguage(context).getCode(), DateFormatHelper.toMxDateFormat(column.formattingInfo().dateFormat()), column.formattingInfo().customDateFormat());
        DateFormat dateTimeFormatter = null;
        // With grid formats, the grid's custom pattern or the locale's short style is used;
        // otherwise one of the fixed patterns yyyy-MM-dd, HH:mm:ss or both is chosen.
        if (exportInformation.useGridDateFormat()) {
            if (!customFormat.isEmpty()) {
                dateTimeFormatter = DateUtils.createSimpleDateFormat(customFormat, core.getLocale(context));
            } else {
                dateTimeFormatter = getDateFormat(column.formattingInfo().dateFormat());
            }
            // Short styles often carry two-digit years, so "yy" is widened, e.g. "M/d/yy" becomes
            // "M/d/yyyy"; patterns already holding "yyyy" are kept, and the format is rebuilt with
            // the context's locale.
            if (dateTimeFormatter instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat)dateTimeFormatter).toPattern();
                if (!pattern.contains("yyyy")) {
                    pattern = pattern.replace("yy", "yyyy");
                }
                dateTimeFormatter = DateUtils.createSimpleDateFormat(pattern, core.getLocale(context));
            }
        } else {
            if (!customFormat.isEmpty()) {
                dateTimeFormatter = getExcelStandardDateFormatBasedOnCustomString(customFormat);
            } else {
                dateTimeFormatter = getExcelStandardDateFormat(column);
            }
        }
        
        // Localized dates use the session time zone, or UTC when none is set; all others use UTC.
        if (metaPrimitive.shouldLocalizeDate()) {
            dateTimeFormatter.setTimeZone(TimeZoneUtil.sessionTimeZoneOrUTC(context));
        } else {
            dateTimeFormatter.setTimeZone(TimeZoneUtil.utcTimeZone());
        }
        return dateTimeFormatter;
    }

    /**
     * Maps the grid's date kind to the locale's SHORT style; CUSTOM and any other value reach the
     * default branch and throw.
     */
    private DateFormat getDateFormat(ModelDateFormat format) {
        switch (format) {
        case DATE:
            return DateFormat.getDateInstance(DateFormat.SHORT, core.getLocale(context));
        case TIME:
            return DateFormat.getTimeInstance(DateFormat.SHORT, core.getLocale(context));
        case DATETIME:
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, core.getLocale(context));
        default:
            throw new DravivoRuntimeException("Unknown date format '" + format + "'");
        }
    }

    /**
     * True only for a null value of a non-date type; a null date returns false so it still gets a
     * date format.
     */
    private boolean isNoneDateValueNull(IMetaPrimitive metaPrimitive, Object objectValue) {
        return objectValue == null && metaPrimitive.getType() != IMetaPrimitive.PrimitiveType.DateTime;
    }
    
    // Returns one of the following formats: "yyyy-MM-dd", "HH:mm:ss", or "yyyy-MM-dd HH:mm:ss"
    // Excel standard format does not support giving detailed format specification, so follow Excel convention and just choose standard. 
    private DateFormat getExcelStandardDateFormat(ModelGridColumn column) {
        DateFormat dateFormat;
        switch(column.formattingInfo().dateFormat()) {
        case DATE:
            dateFormat = DateUtils.createSimpleDateFormat("yyyy-MM-dd");
            break;
        case TIME:
            dateFormat = DateUtils.createSimpleDateFormat("HH:mm:ss");
            break;
        case DATETIME:
            dateFormat = DateUtils.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            break;
        case CUSTOM:
            dateFormat = getExcelStandardDateFormatBasedOnCustomString(column.formattingInfo().customDateFormat());
            break;
        default:
            throw new DravivoRuntimeException("Unknown date format: " + column.formattingInfo().dateFormat());
        }
        return dateFormat;
    }
    
    /**
     * Only M and m are matched case-sensitively, to tell month from minute; y, d, h and s match in
     * either case. For example "dd.MM.yy HH:mm" gives "yyyy-MM-dd HH:mm:ss" and "MMM yyyy" gives
     * "yyyy-MM-dd".
     */
    private DateFormat getExcelStandardDateFormatBasedOnCustomString(String customDateFormat) {
        StringBuilder dateFormatPattern = new StringBuilder();
        // If matches with "y", "M" or "d" then it has date part
        if (StringUtils.containsIgnoreCase(customDateFormat, "y") || StringUtils.contains(customDateFormat, "M") || StringUtils.containsIgnoreCase(customDateFormat, "d")) {
            dateFormatPattern.append("yyyy-MM-dd");
        }
        // If matches with "h", "m" or "s" then it has time part
        if (StringUtils.containsIgnoreCase(customDateFormat, "h") || StringUtils.contains(customDateFormat, "m") || StringUtils.containsIgnoreCase(customDateFormat, "s")) {
            if (dateFormatPattern.length() > 0) {
                dateFormatPattern.append(" ");
            }
            dateFormatPattern.append("HH:mm:ss");
        }
        if (dateFormatPattern.length() == 0) {
            // It was neither date nor time nor datetime: fall back to a date format
            dateFormatPattern.append("yyyy-MM-dd");
        }
        return DateUtils.createSimpleDateFormat(dateFormatPattern.toString());
    }
    
    /**
     * Builds a pattern such as "#,##0.00" for precision 2 with both separators. Only the first
     * character of each separator is used. With precision 0 there is no "."; an empty decimal
     * separator keeps the default decimal separator symbol.
     */
    private DecimalFormat getDecimalFormat(int precision) {
        // Symbols start from the default locale's; only the separators set below are overridden.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        StringBuilder metaData = new StringBuilder();
        if (!exportInformation.groupSeparator().isEmpty()) {
            metaData.append("#,##");
            symbols.setGroupingSeparator(exportInformation.groupSeparator().toCharArray()[0]);
        }
        // Precision 2 with group "." and decimal "," gives the pattern "#,##0.00", so 1234.5
        // formats as "1.234,50"; precision 0 with no group separator gives "0".
        metaData.append(0);
        if (precision > 0) {
            metaData.append(".");
        }
        if (!exportInformation.decimalSeparator().isEmpty()) {
            symbols.setDecimalSeparator(exportInformation.decimalSeparator().toCharArray()[0]);
        }
        for (int i = 0; i < precision; i++) {
            metaData.append("0");
        }
        DecimalFormat decimalFormat = new DecimalFormat(metaData.toString(), symbols);
        // Digits beyond the precision are rounded with the project's configured decimal rounding
        // mode.
        decimalFormat.setRoundingMode(projectStore.getProjectSettings().modelSettings().decimalRoundingMode());
        return decimalFormat;
    }
}
