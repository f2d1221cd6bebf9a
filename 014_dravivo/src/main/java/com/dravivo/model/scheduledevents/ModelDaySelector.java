/*
 * Lists day selectors FIRST to FOURTH, then LAST, so LAST has ordinal 4; stringValue gives each
 * mixed-case name.
 */
package com.dravivo.model.scheduledevents;

public enum ModelDaySelector {
    FIRST("First"),
    SECOND("Second"),
    THIRD("Third"),
    FOURTH("Fourth"),
    LAST("Last");

    private final String stringValue;

    ModelDaySelector(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
