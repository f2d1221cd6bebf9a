/*
 * Lists the aggregate functions NONE to COUNT; stringValue returns each one's mixed-case name,
 * such as "Average" for AVERAGE.
 */
package com.dravivo.webui.model.forms;

public enum ModelAggregateFunction {
    NONE("None"),
    SUM("Sum"),
    AVERAGE("Average"),
    MINIMUM("Minimum"),
    MAXIMUM("Maximum"),
    COUNT("Count");

    private final String stringValue;

    ModelAggregateFunction(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
