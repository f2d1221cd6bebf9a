/*
 * Lists the two association owner choices, default or both, each with its mixed-case stringValue.
 */
package com.dravivo.model.domainmodels;

public enum ModelAssociationOwner {
    DEFAULT("Default"),
    BOTH("Both");

    private final String stringValue;

    ModelAssociationOwner(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
