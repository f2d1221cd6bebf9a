/*
 * Lists aggregate function kinds, each paired with a fixed text label that stringValue returns.
 */
package com.dravivo.model.microflows;

public enum ModelAggregateFunctionEnum {
    SUM("Sum"),
    AVERAGE("Average"),
    COUNT("Count"),
    MINIMUM("Minimum"),
    MAXIMUM("Maximum"),
    ALL("All"),
    ANY("Any"),
    REDUCE("Reduce");

    private String stringValue;

    ModelAggregateFunctionEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the constructor label, not name(), so AVERAGE yields "Average" rather than
     * "AVERAGE".
     */
    public String stringValue() {
        return stringValue;
    }
}
