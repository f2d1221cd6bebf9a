/*
 * Lists six log levels from TRACE to CRITICAL, in the same order as LogLevel, each with its
 * mixed-case stringValue.
 */
package com.dravivo.model.microflows;

public enum ModelLogLevel {
    TRACE("Trace"),
    DEBUG("Debug"),
    INFO("Info"),
    WARNING("Warning"),
    ERROR("Error"),
    CRITICAL("Critical");

    private final String stringValue;

    ModelLogLevel(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
