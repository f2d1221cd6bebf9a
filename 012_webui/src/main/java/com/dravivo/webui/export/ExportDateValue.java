/*
 * Date export value that keeps the DateFormat used to render its text and whether that text is in
 * the session time zone; the text itself may be null when there was no date.
 */
package com.dravivo.webui.export;

import java.text.DateFormat;

public class ExportDateValue extends ExportFormattedValue {

    private DateFormat format;
    private boolean shouldLocalize;
    
    public ExportDateValue(String value, DateFormat format, boolean shouldLocalize) {
        super(value);
        this.format = format;
        this.shouldLocalize = shouldLocalize;
    }
    
    public DateFormat getFormat() {
        return this.format;
    }

    @Override
    public boolean isDateValue() {
        return true;
    }

    @Override
    public boolean isNumericalValue() {
        return false;
    }

    public boolean shouldLocalize() {
        return shouldLocalize;
    }
    
    public void setShouldLocalize(boolean shouldLocalize) {
        this.shouldLocalize = shouldLocalize;
    }
}
