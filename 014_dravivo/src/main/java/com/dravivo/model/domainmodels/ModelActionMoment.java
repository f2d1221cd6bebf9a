/*
 * Lists the two action moments, before and after; stringValue returns "Before" or "After".
 */
package com.dravivo.model.domainmodels;

public enum ModelActionMoment {
    BEFORE("Before"),
    AFTER("After");

    private final String stringValue;

    ModelActionMoment(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
