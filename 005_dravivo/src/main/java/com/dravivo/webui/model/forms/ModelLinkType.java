/*
 * Four link kinds mapped to labels, read back through stringValue() exactly as the constructor
 * received them.
 */
package com.dravivo.webui.model.forms;

public enum ModelLinkType  {
    WEB("Web"),
    EMAIL("Email"),
    CALL("Call"),
    TEXT("Text");

    private String stringValue;

    ModelLinkType(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
