/*
 * Lists the mapping element kinds, from object to inheritance; stringValue gives each one's
 * mixed-case name, such as "Choice".
 */
package com.dravivo.integration.model.mappings;

public enum ModelElementType {
    OBJECT("Object"),
    VALUE("Value"),
    ARRAY("Array"),
    CHOICE("Choice"),
    INHERITANCE("Inheritance");

    private final String stringValue;

    ModelElementType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
