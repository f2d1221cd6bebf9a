/*
 * Describes a constant microflow range that holds one stored flag, with a companion factory that
 * builds it from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelConstantRange(id: UUID,
                              @ModelProperty(name = "SingleObject")
                              singleObject: Boolean,
                              container: LazyContainer)
  extends ModelRange

object ModelConstantRange {
  /**
   * Reads SingleObject under the key given in the field's annotation.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelConstantRange(id, data[Boolean]("SingleObject"), container)
}
