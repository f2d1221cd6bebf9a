/*
 * Retrieve source: a model element that reports its data type as a String.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

trait ModelRetrieveSource extends ModelElement {
  def dataType: String
}
