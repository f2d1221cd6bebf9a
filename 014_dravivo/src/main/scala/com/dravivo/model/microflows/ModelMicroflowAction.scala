/*
 * Marks a model element as a microflow action that has an error handling type.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelMicroflowAction extends ModelElement {
  def errorHandlingType: ModelErrorHandlingType
}
