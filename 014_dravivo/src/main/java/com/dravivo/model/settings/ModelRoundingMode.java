/*
 * Lists the two rounding modes; stringValue returns "HalfUp" or "HalfEven" for the matching
 * constant.
 */
package com.dravivo.model.settings;

public enum ModelRoundingMode {
    HALF_UP("HalfUp"),
    HALF_EVEN("HalfEven");

    private final String stringValue;

    ModelRoundingMode(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
