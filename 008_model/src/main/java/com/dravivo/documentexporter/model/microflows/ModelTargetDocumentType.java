/*
 * Enumerates six target document formats, each paired with a fixed string label.
 */
package com.dravivo.documentexporter.model.microflows;

public enum ModelTargetDocumentType {
    HTML("HTML"),
    PDF("PDF"),
    DOCX("DOCX"),
    DOC("DOC"),
    RTF("RTF"),
    ODT("ODT");

    private String stringValue;

    private ModelTargetDocumentType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Each label here matches its constant's name(), so either call yields the same text.
     */
    public String stringValue() {
        return stringValue;
    }
}
