/*
 * Defines two enum constants, each carrying a fixed label string that stringValue() returns.
 */
package com.dravivo.workflows.model.workflows;

public enum ModelCompletionType {
    RELATIVE ("Relative"),
    ABSOLUTE ("Absolute"),
    ;

    /**
     * Set only by the constructor from each constant's declared label.
     */
    private String stringValue;

    ModelCompletionType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
