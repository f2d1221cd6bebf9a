/*
 * Export value flagged as numerical; its text arrives already formatted and is stored unchanged.
 */
package com.dravivo.webui.export;

public class ExportNumericalValue extends ExportFormattedValue {

    public ExportNumericalValue(String value) {
        super(value);
    }

    @Override
    public boolean isDateValue() {
        return false;
    }

    @Override
    public boolean isNumericalValue() {
        return true;
    }

}
