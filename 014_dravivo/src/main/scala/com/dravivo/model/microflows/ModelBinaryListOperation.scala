/*
 * Declares a list operation that also names a second list-or-object variable.
 */
package com.dravivo.model.microflows

trait ModelBinaryListOperation extends ModelListOperation {
  def secondListOrObjectVariableName: String
}
