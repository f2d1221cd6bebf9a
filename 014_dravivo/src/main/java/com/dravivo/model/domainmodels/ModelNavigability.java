/*
 * Lists the two navigability choices, both directions or parent to child, each with its mixed-case
 * stringValue.
 */
package com.dravivo.model.domainmodels;

public enum ModelNavigability {
    BOTHDIRECTIONS("BothDirections"),
    PARENTTOCHILD("ParentToChild");

    private final String stringValue;

    ModelNavigability(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
