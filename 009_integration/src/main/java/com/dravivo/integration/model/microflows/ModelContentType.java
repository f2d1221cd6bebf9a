/*
 * Lists the two content types, XML and JSON; stringValue returns "Xml" or "Json".
 */
package com.dravivo.integration.model.microflows;

public enum ModelContentType {
    XML("Xml"),
    JSON("Json");

    private final String stringValue;

    ModelContentType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
