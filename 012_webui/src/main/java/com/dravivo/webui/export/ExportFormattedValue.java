/*
 * Base for export values: holds the formatted text, possibly null, and reports whether it is a
 * date or number.
 */
package com.dravivo.webui.export;

public abstract class ExportFormattedValue {

    private String value;

    public ExportFormattedValue(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    abstract public boolean isDateValue();
    
    abstract public boolean isNumericalValue();
    
}
