/*
 * Two sort directions, each holding its capitalized label for retrieval through stringValue().
 */
package com.dravivo.webui.model.forms;

public enum ModelSortDirection  {
    ASCENDING("Ascending"),
    DESCENDING("Descending");

    private String stringValue;

    ModelSortDirection(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
