/*
 * Two selection scopes, each paired with a label such as "SelectPage" that stringValue() returns.
 */
package com.dravivo.webui.model.forms;

public enum ModelSelectionType  {
    SELECTPAGE("SelectPage"),
    SELECTALL("SelectAll");

    private String stringValue;

    ModelSelectionType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
