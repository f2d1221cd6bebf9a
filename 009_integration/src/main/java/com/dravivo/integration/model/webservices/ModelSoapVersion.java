/*
 * Lists the two SOAP versions; stringValue returns "Soap11" or "Soap12" for the matching constant.
 */
package com.dravivo.integration.model.webservices;

public enum ModelSoapVersion {
    SOAP11("Soap11"),
    SOAP12("Soap12");

    private final String stringValue;

    ModelSoapVersion(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
