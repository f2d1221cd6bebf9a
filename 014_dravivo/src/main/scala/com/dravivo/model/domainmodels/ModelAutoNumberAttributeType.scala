/*
 * An auto-number attribute type that holds only an id and container, built on
 * ModelIntegerAttributeTypeBase.
 */
package com.dravivo.model.domainmodels
import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

case class ModelAutoNumberAttributeType(id: UUID,
                                        container: LazyContainer) extends ModelIntegerAttributeTypeBase

object ModelAutoNumberAttributeType {
  /**
   * This factory accepts data like the other companion factories but reads no property from it.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelAutoNumberAttributeType(
    id,
    container
  )
}
