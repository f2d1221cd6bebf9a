/*
 * Pairs two click-type constants with capitalized labels that stringValue() returns as the
 * constructor received them.
 */
package com.dravivo.webui.model.forms;

public enum ModelClickTypeType  {
    SINGLE("Single"),
    DOUBLE("Double");

    private String stringValue;

    ModelClickTypeType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
