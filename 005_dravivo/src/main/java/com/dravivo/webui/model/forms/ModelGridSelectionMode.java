/*
 * Five grid selection modes, each holding a camel-cased label such as "SingleAndMaintain" set at
 * construction.
 */
package com.dravivo.webui.model.forms;

public enum ModelGridSelectionMode  {
    NONE("None"),
    SINGLE("Single"),
    SINGLEANDMAINTAIN("SingleAndMaintain"),
    MULTI("Multi"),
    SIMPLEMULTI("SimpleMulti");

    private String stringValue;

    ModelGridSelectionMode(String aStringValue) {
        stringValue = aStringValue;
    }

    /**
     * Returns the stored label rather than name(), so SIMPLEMULTI yields "SimpleMulti".
     */
    public String stringValue() {
        return stringValue;
    }
}
