/*
 * Lists the two association types; stringValue returns "Reference" or "ReferenceSet" for the
 * matching constant.
 */
package com.dravivo.model.domainmodels;

public enum ModelAssociationType {
    REFERENCE("Reference"),
    REFERENCESET("ReferenceSet");

    private final String stringValue;

    ModelAssociationType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
