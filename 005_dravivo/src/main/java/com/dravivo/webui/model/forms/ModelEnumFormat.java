/*
 * Pairs the text and image formats with labels, returned as given by stringValue().
 */
package com.dravivo.webui.model.forms;

public enum ModelEnumFormat  {
    TEXT("Text"),
    IMAGE("Image");

    private String stringValue;

    ModelEnumFormat(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
