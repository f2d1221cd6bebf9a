/*
 * Three device types, each storing a capitalized label that stringValue() hands back.
 */
package com.dravivo.webui.model.navigation;

public enum ModelDeviceType  {
    DESKTOP("Desktop"),
    TABLET("Tablet"),
    PHONE("Phone");

    private String stringValue;

    ModelDeviceType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
