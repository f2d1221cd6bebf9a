/*
 * Lists the change action item kinds, set, add and remove; stringValue returns each one's
 * mixed-case name.
 */
package com.dravivo.model.microflows;

public enum ModelChangeActionItemType {
    SET("Set"),
    ADD("Add"),
    REMOVE("Remove");

    private final String stringValue;

    ModelChangeActionItemType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
