/*
 * Common type for widgets: stored model elements that each expose a name.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage.ModelElement

trait ModelWidget extends ModelElement {
  def name: String
}
