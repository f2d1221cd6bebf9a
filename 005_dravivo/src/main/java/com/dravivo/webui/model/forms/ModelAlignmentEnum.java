/*
 * Maps three alignment constants to display labels, each fixed at construction and read back
 * through stringValue().
 */
package com.dravivo.webui.model.forms;

public enum ModelAlignmentEnum  {
    LEFT("Left"),
    CENTER("Center"),
    RIGHT("Right");

    private String stringValue;

    ModelAlignmentEnum(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
