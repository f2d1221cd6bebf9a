/*
 * Declares a model element that holds at most one widget.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage._

trait ModelDropZone extends ModelElement {
  def widget: Option[ModelWidget]
}
