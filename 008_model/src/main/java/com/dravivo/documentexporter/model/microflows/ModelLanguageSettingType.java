/*
 * Enumerates three language-setting choices, each paired with a fixed string label.
 */
package com.dravivo.documentexporter.model.microflows;

public enum ModelLanguageSettingType {
    CURRENTUSER("CurrentUser"),
    PROJECTDEFAULT("ProjectDefault"),
    VARIABLE("Variable");

    private String stringValue;

    private ModelLanguageSettingType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the mixed-case label set in the constructor, whereas name() would give the uppercase
     * constant instead.
     */
    public String stringValue() {
        return stringValue;
    }
}
