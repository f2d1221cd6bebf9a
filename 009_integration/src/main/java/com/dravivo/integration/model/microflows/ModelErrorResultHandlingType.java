/*
 * Lists the two ways to handle an error result, abort or an HTTP response; stringValue returns
 * each mixed-case name.
 */
package com.dravivo.integration.model.microflows;

public enum ModelErrorResultHandlingType {
    ABORT("Abort"),
    HTTPRESPONSE("HttpResponse");

    private final String stringValue;

    ModelErrorResultHandlingType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
