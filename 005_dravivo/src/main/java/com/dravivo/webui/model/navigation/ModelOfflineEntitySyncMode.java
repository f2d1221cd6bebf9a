/*
 * Five offline sync modes with labels set once by the constructor; NONEANDPRESERVEDATA maps to
 * "NoneAndPreserveData" through stringValue().
 */
package com.dravivo.webui.model.navigation;

public enum ModelOfflineEntitySyncMode  {
    ALL("All"),
    CONSTRAINED("Constrained"),
    NONE("None"),
    NONEANDPRESERVEDATA("NoneAndPreserveData"),
    NEVER("Never");

    private String stringValue;

    ModelOfflineEntitySyncMode(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
