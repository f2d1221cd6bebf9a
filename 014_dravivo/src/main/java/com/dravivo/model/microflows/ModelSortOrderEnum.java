/*
 * Lists the two sort orders; stringValue returns "Ascending" or "Descending" for the matching
 * constant.
 */
package com.dravivo.model.microflows;

public enum ModelSortOrderEnum {
    ASCENDING("Ascending"),
    DESCENDING("Descending");

    private final String stringValue;

    ModelSortOrderEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
