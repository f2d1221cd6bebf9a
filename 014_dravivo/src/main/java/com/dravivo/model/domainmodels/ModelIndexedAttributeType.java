/*
 * Lists the indexed attribute kinds, normal or one of two date kinds; stringValue returns each
 * constant's string as written here.
 */
package com.dravivo.model.domainmodels;

public enum ModelIndexedAttributeType {
    NORMAL("Normal"),
    CREATEDDATE("Createddate"),
    CHANGEDDATE("Changeddate");

    private final String stringValue;

    ModelIndexedAttributeType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
