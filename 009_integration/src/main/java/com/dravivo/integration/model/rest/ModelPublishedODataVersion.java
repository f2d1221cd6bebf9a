/*
 * Two OData versions, each with a fixed text label.
 */
package com.dravivo.integration.model.rest;

public enum ModelPublishedODataVersion {
	ODATA4("OData4"),
	ODATA3("OData3");
	private String stringValue;
	private ModelPublishedODataVersion(String stringValue) {
		this.stringValue = stringValue;
	}
	/**
	 * Gives the label, such as OData4 for ODATA4, not the constant name.
	 */
	public String stringValue() { return this.stringValue; }
}
