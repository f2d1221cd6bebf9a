/*
 * Model element that connects an origin microflow object to a destination one.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelFlow extends ModelElement {
  def origin: ModelMicroflowObject
  def destination: ModelMicroflowObject
}
