/*
 * Lists the commit choices: yes, yes without events, or no; stringValue returns each one's
 * mixed-case name.
 */
package com.dravivo.model.microflows;

public enum ModelCommitEnum {
    YES("Yes"),
    YESWITHOUTEVENTS("YesWithoutEvents"),
    NO("No");

    private final String stringValue;

    ModelCommitEnum(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
