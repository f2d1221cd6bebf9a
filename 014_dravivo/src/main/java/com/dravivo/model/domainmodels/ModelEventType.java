/*
 * Lists the four event types, create, commit, delete and rollback, each with the mixed-case name
 * that stringValue returns.
 */
package com.dravivo.model.domainmodels;

public enum ModelEventType {
    CREATE("Create"),
    COMMIT("Commit"),
    DELETE("Delete"),
    ROLLBACK("Rollback");

    private final String stringValue;

    ModelEventType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
