/*
 * Declares that every list operation model names its list variable.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelListOperation extends ModelElement {
  def listVariableName: String
}
