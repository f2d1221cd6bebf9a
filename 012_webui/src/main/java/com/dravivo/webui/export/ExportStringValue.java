/*
 * Export value for plain text, reported as neither date nor number, whatever the text contains.
 */
package com.dravivo.webui.export;

public class ExportStringValue extends ExportFormattedValue {

    public ExportStringValue(String value) {
        super(value);
    }

    @Override
    public boolean isDateValue() {
        return false;
    }

    @Override
    public boolean isNumericalValue() {
        return false;
    }

}
