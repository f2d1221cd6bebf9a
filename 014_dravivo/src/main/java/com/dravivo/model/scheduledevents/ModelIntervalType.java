/*
 * Lists seven interval units from SECOND up to YEAR, in rising order, each with the mixed-case
 * name that stringValue returns.
 */
package com.dravivo.model.scheduledevents;

public enum ModelIntervalType {
    SECOND("Second"),
    MINUTE("Minute"),
    HOUR("Hour"),
    DAY("Day"),
    WEEK("Week"),
    MONTH("Month"),
    YEAR("Year");

    private final String stringValue;

    ModelIntervalType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
