/*
 * Four date-format constants, each carrying a label set once by the constructor; DATETIME's label
 * is "DateTime".
 */
package com.dravivo.webui.model.forms;

public enum ModelDateFormat  {
    DATE("Date"),
    TIME("Time"),
    DATETIME("DateTime"),
    CUSTOM("Custom");

    private String stringValue;

    ModelDateFormat(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
