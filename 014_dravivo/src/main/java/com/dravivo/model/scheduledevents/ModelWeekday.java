/*
 * Lists the weekdays from SUNDAY to SATURDAY, so ordinal() runs from 0 for SUNDAY to 6;
 * stringValue returns the mixed-case name.
 */
package com.dravivo.model.scheduledevents;

public enum ModelWeekday {
    SUNDAY("Sunday"),
    MONDAY("Monday"),
    TUESDAY("Tuesday"),
    WEDNESDAY("Wednesday"),
    THURSDAY("Thursday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday");

    private final String stringValue;

    ModelWeekday(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
