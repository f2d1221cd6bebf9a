/*
 * Lists the list change actions: the three item kinds plus CLEAR, each with the mixed-case name
 * that stringValue returns.
 */
package com.dravivo.model.microflows;

public enum ModelChangeListActionType {
    SET("Set"),
    ADD("Add"),
    REMOVE("Remove"),
    CLEAR("Clear");

    private final String stringValue;

    ModelChangeListActionType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
