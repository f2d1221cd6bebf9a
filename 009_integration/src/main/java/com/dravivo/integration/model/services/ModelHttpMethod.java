/*
 * Lists seven HTTP methods, GET to OPTIONS; stringValue returns each in mixed case, such as
 * "Patch" for PATCH.
 */
package com.dravivo.integration.model.services;

public enum ModelHttpMethod {
    GET("Get"),
    POST("Post"),
    PUT("Put"),
    PATCH("Patch"),
    DELETE("Delete"),
    HEAD("Head"),
    OPTIONS("Options");

    private final String stringValue;

    ModelHttpMethod(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
