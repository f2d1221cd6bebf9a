/*
 * Lists the two choices for a null value, leaving the element out or sending it as nil, each with
 * its stringValue.
 */
package com.dravivo.integration.model.microflows;

public enum ModelNullValueOption {
    LEAVEOUTELEMENT("LeaveOutElement"),
    SENDASNIL("SendAsNil");

    private final String stringValue;

    ModelNullValueOption(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
