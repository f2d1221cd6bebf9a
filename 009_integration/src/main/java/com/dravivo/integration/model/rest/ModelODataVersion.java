/*
 * Lists the two OData versions; stringValue returns "OData3" or "OData4" for the matching
 * constant.
 */
package com.dravivo.integration.model.rest;

public enum ModelODataVersion {
    ODATA3("OData3"),
    ODATA4("OData4");

    private final String stringValue;

    ModelODataVersion(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
