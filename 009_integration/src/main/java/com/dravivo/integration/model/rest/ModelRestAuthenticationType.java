/*
 * Lists the REST authentication types, basic, session or custom, each with the mixed-case name
 * that stringValue returns.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestAuthenticationType {
    BASIC("Basic"),
    SESSION("Session"),
    CUSTOM("Custom");

    private final String stringValue;

    ModelRestAuthenticationType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
