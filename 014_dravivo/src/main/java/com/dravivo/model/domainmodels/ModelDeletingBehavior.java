/*
 * Lists three deleting behaviours, which differ in what becomes of references; stringValue returns
 * each one's mixed-case name, such as "DeleteMeIfNoReferences".
 */
package com.dravivo.model.domainmodels;

public enum ModelDeletingBehavior {
    DELETEMEANDREFERENCES("DeleteMeAndReferences"),
    DELETEMEBUTKEEPREFERENCES("DeleteMeButKeepReferences"),
    DELETEMEIFNOREFERENCES("DeleteMeIfNoReferences");

    private final String stringValue;

    ModelDeletingBehavior(final String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
