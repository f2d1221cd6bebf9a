/*
 * Enumerates user-task completion types, each paired with a fixed string returned by getValue.
 */
package com.dravivo.workflows;

public enum UserTaskCompletionType {
    SINGLE("Single"),
    CONSENSUS("Consensus"),
    MAJORITY("Majority"),
    THRESHOLD("Threshold"),
    VETO("Veto");

    /**
     * Final, so set once by the constructor.
     */
    private final String value;

    private UserTaskCompletionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
