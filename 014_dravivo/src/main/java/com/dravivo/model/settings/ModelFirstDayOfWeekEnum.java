/*
 * Lists DEFAULT followed by the weekdays from SUNDAY, so SUNDAY has ordinal 1 here, unlike in
 * ModelWeekday; stringValue returns each mixed-case name.
 */
package com.dravivo.model.settings;

public enum ModelFirstDayOfWeekEnum {
    DEFAULT("Default"),
    SUNDAY("Sunday"),
    MONDAY("Monday"),
    TUESDAY("Tuesday"),
    WEDNESDAY("Wednesday"),
    THURSDAY("Thursday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday");

    private final String stringValue;

    ModelFirstDayOfWeekEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
