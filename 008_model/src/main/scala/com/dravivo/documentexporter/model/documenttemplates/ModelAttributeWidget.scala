/*
 * Adds to the widget contract a string attribute path that implementations must supply.
 */
package com.dravivo.documentexporter.model.documenttemplates

trait ModelAttributeWidget extends ModelWidget {

  def attributePath: String
}
