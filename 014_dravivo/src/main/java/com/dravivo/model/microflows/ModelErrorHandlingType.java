/*
 * Lists four error handling types, from ROLLBACK to CONTINUE; stringValue returns each constant's
 * string exactly as written here.
 */
package com.dravivo.model.microflows;

public enum ModelErrorHandlingType {
    ROLLBACK("Rollback"),
    CUSTOM("Custom"),
    CUSTOMWITHOUTROLLBACK("CustomWithoutRollBack"),
    CONTINUE("Continue");

    private final String stringValue;

    ModelErrorHandlingType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
