/*
 * Three validation levels mapped to labels; stringValue() returns the label stored by the
 * constructor.
 */
package com.dravivo.webui.model.forms;

public enum ModelFormValidations  {
    NONE("None"),
    WIDGET("Widget"),
    ALL("All");

    private String stringValue;

    ModelFormValidations(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
