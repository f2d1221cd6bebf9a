/*
 * Lists the two overlap strategies, skip next or delay next, each with its mixed-case stringValue.
 */
package com.dravivo.model.scheduledevents;

public enum ModelOverlapStrategy {
    SKIPNEXT("SkipNext"),
    DELAYNEXT("DelayNext");

    private final String stringValue;

    ModelOverlapStrategy(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
