/*
 * Lists ten XML primitive types, declared alphabetically from BINARY to TIME; stringValue returns
 * each mixed-case name, such as "DateTime" for DATETIME.
 */
package com.dravivo.integration.model.xmlschemas;

public enum ModelXmlPrimitiveType {
    BINARY("Binary"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    DATETIME("DateTime"),
    DECIMAL("Decimal"),
    FLOAT("Float"),
    INTEGER("Integer"),
    LONG("Long"),
    STRING("String"),
    TIME("Time");

    private final String stringValue;

    ModelXmlPrimitiveType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
