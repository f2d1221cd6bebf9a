/*
 * Three synchronization choices, each mapped to a label such as "Unsynchronized" and read through
 * stringValue().
 */
package com.dravivo.webui.model.microflows;

public enum ModelSynchronizationType  {
    ALL("All"),
    UNSYNCHRONIZED("Unsynchronized"),
    SPECIFIC("Specific");

    private String stringValue;

    ModelSynchronizationType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
