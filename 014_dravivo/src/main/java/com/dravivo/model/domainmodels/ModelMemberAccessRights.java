/*
 * Lists member access rights, none, read-only or read-write, each with the mixed-case name that
 * stringValue returns.
 */
package com.dravivo.model.domainmodels;

public enum ModelMemberAccessRights {
    NONE("None"),
    READONLY("ReadOnly"),
    READWRITE("ReadWrite");

    private final String stringValue;

    ModelMemberAccessRights(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
