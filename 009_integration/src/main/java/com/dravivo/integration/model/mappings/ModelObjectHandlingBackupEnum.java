/*
 * Lists the fallback object handling choices, create, ignore or error; stringValue returns each
 * one's mixed-case name.
 */
package com.dravivo.integration.model.mappings;

public enum ModelObjectHandlingBackupEnum {
    CREATE("Create"),
    IGNORE("Ignore"),
    ERROR("Error");

    private final String stringValue;

    ModelObjectHandlingBackupEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
