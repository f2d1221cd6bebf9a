/*
 * Three new-button edit locations, each paired with a camel-cased label such as "InlineAtTop".
 */
package com.dravivo.webui.model.forms;

public enum ModelNewButtonEditLocation  {
    INLINEATTOP("InlineAtTop"),
    INLINEATBOTTOM("InlineAtBottom"),
    FORM("Form");

    private String stringValue;

    ModelNewButtonEditLocation(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
