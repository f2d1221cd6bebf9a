/*
 * Three progress bar types whose labels, such as "NonBlocking", are kept by the constructor for
 * stringValue().
 */
package com.dravivo.webui.model.forms;

public enum ModelProgressBarType  {
    NONE("None"),
    NONBLOCKING("NonBlocking"),
    BLOCKING("Blocking");

    private String stringValue;

    ModelProgressBarType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
