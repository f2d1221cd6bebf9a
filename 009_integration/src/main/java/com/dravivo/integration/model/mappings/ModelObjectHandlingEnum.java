/*
 * Lists the object handling choices, create, find or custom, each with the mixed-case name that
 * stringValue returns.
 */
package com.dravivo.integration.model.mappings;

public enum ModelObjectHandlingEnum {
    CREATE("Create"),
    FIND("Find"),
    CUSTOM("Custom");

    private final String stringValue;

    ModelObjectHandlingEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
