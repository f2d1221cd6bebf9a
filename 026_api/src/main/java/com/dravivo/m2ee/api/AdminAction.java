/*
 * Abstract base for a named admin command that takes JSON parameters and returns a JSON result.
 * The name and description are set once, checked for null in the constructor and exposed through
 * final getters. Subclasses supply only execute, and clone gives a shallow field-by-field copy.
 */
package com.dravivo.m2ee.api;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdminAction implements Cloneable {

    private final String name;
    private final String description;

    public AdminAction(String name) {
        // Delegates with an empty description, so getDescription never returns null.
        this(name, "");
    }

    public AdminAction(String name, String description) {
        if (name == null) {
            throw new IllegalArgumentException("Name should not be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("Description should not be null");
        }
        this.name = name;
        this.description = description;
    }

    /**
     * Implementations read their input from params and return the reply object; failures surface
     * as AdminException, with its result code, or as JSONException.
     */
    public abstract JSONObject execute(JSONObject params) throws AdminException, JSONException;

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }
    
    @Override
    @SuppressWarnings("squid:S2975")
    @Deprecated
    public AdminAction clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the same name and
            // description strings; Cloneable is implemented, so the checked exception is not
            // expected here.
            return (AdminAction) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // this should never happen, as we're implementing cloneable
            throw new RuntimeException("Error cloning AdminAction", e);
        }
    }
}
