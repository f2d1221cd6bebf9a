/*
 * Three search field types with labels returned by stringValue(); READONLY maps to "ReadOnly".
 */
package com.dravivo.webui.model.forms;

public enum ModelSearchFieldType  {
    NORMAL("Normal"),
    HIDDEN("Hidden"),
    READONLY("ReadOnly");

    private String stringValue;

    ModelSearchFieldType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
