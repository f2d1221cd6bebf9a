/*
 * Lists the header authentication choices, none, username and password, or custom, each with its
 * mixed-case stringValue.
 */
package com.dravivo.integration.model.webservices;

public enum ModelHeaderAuthentication {
    NONE("None"),
    USERNAMEPASSWORD("UsernamePassword"),
    CUSTOM("Custom");

    private final String stringValue;

    ModelHeaderAuthentication(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
