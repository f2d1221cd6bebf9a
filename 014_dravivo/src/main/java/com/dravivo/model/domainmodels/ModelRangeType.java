/*
 * Lists the range kinds, a lower bound, an upper bound or between, each with the mixed-case name
 * that stringValue returns.
 */
package com.dravivo.model.domainmodels;

public enum ModelRangeType {
    GREATERTHANOREQUALTO("GreaterThanOrEqualTo"),
    SMALLERTHANOREQUALTO("SmallerThanOrEqualTo"),
    BETWEEN("Between");

    private final String stringValue;

    ModelRangeType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
