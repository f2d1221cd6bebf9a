/*
 * Lists the proxy choices for a request: default, none or override; stringValue returns each one's
 * mixed-case name.
 */
package com.dravivo.integration.model.microflows;

public enum ModelRequestProxyType {
    DEFAULTPROXY("DefaultProxy"),
    NOPROXY("NoProxy"),
    OVERRIDE("Override");

    private final String stringValue;

    ModelRequestProxyType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
