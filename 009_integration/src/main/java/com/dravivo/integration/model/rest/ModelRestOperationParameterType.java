/*
 * Lists where a REST operation parameter goes, path, query, body or header; stringValue returns
 * each one's mixed-case name.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestOperationParameterType {
    PATH("Path"),
    QUERY("Query"),
    BODY("Body"),
    HEADER("Header");

    private final String stringValue;

    ModelRestOperationParameterType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
