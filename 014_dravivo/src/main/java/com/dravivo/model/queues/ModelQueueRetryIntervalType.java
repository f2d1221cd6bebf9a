/*
 * Lists the retry interval units: seconds, minutes or hours; stringValue returns each one's
 * mixed-case name.
 */
package com.dravivo.model.queues;

public enum ModelQueueRetryIntervalType {
    SECONDS("Seconds"),
    MINUTES("Minutes"),
    HOURS("Hours");

    private final String stringValue;

    ModelQueueRetryIntervalType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
