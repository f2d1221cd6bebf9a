/*
 * Three message severities, each holding a label the constructor sets and stringValue() returns
 * unchanged.
 */
package com.dravivo.webui.model.microflows;

public enum ModelShowMessageType  {
    INFORMATION("Information"),
    WARNING("Warning"),
    ERROR("Error");

    private String stringValue;

    ModelShowMessageType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
