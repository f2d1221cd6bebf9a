/*
 * Lists three security levels, from checking nothing to checking everything; stringValue returns
 * each one's mixed-case name.
 */
package com.dravivo.model.security;

public enum ModelSecurityLevel {
    CHECKNOTHING("CheckNothing"),
    CHECKFORMSANDMICROFLOWS("CheckFormsAndMicroflows"),
    CHECKEVERYTHING("CheckEverything");

    private final String stringValue;

    ModelSecurityLevel(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
