/*
 * Lists the two time zone choices; stringValue returns "UTC" or "Server" for the matching
 * constant.
 */
package com.dravivo.model.scheduledevents;

public enum ModelTimeZoneEnum {
    UTC("UTC"),
    SERVER("Server");

    private final String stringValue;

    ModelTimeZoneEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
