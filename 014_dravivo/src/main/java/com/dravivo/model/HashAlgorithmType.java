/*
 * Lists the hash algorithm choices, NONE among them, each with the mixed-case name that
 * stringValue returns.
 */
package com.dravivo.model;

public enum HashAlgorithmType {
    NONE("None"),
    BCRYPT("BCrypt"),
    MD5("MD5"),
    SHA("SHA"),
    SHA256("SHA256"),
    SSHA256("SSHA256");

    private final String stringValue;

    HashAlgorithmType(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
