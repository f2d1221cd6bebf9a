/*
 * Marks model elements that can serve as case values, each with a string form.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelCaseValue extends ModelElement {
  def stringRepresentation: String
}
