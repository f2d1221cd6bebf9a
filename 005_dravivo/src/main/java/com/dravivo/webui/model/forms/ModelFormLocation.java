/*
 * Three form locations, each storing a label whose casing, such as "ModalPopup", differs from its
 * constant name.
 */
package com.dravivo.webui.model.forms;

public enum ModelFormLocation  {
    CONTENT("Content"),
    POPUP("Popup"),
    MODALPOPUP("ModalPopup");

    private String stringValue;

    ModelFormLocation(String aStringValue) {
        stringValue = aStringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
