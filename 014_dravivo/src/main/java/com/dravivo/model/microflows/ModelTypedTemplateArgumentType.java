/*
 * Lists five template argument types, string, date-time, integer, decimal and boolean; stringValue
 * returns each one's mixed-case name.
 */
package com.dravivo.model.microflows;

public enum ModelTypedTemplateArgumentType {
    STRING("String"),
    DATETIME("DateTime"),
    INTEGER("Integer"),
    DECIMAL("Decimal"),
    BOOLEAN("Boolean");

    private final String stringValue;

    ModelTypedTemplateArgumentType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
