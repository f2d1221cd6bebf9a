/*
 * Eight comparison operators for search fields, each stored with a camel-cased label.
 */
package com.dravivo.webui.model.forms;

public enum ModelSearchFieldOperator  {
    CONTAINS("Contains"),
    STARTSWITH("StartsWith"),
    GREATER("Greater"),
    GREATEROREQUAL("GreaterOrEqual"),
    EQUAL("Equal"),
    NOTEQUAL("NotEqual"),
    SMALLEROREQUAL("SmallerOrEqual"),
    SMALLER("Smaller");

    private String stringValue;

    ModelSearchFieldOperator(String aStringValue) {
        stringValue = aStringValue;
    }

    /**
     * Returns the stored label, so GREATEROREQUAL gives "GreaterOrEqual" rather than its name().
     */
    public String stringValue() {
        return stringValue;
    }
}
