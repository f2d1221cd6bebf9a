/*
 * A microflow action whose only stored setting is its error handling type. The companion's apply
 * reads that one key from ModelData and keeps the container it is given.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}

case class ModelRestOperationCallAction(id: UUID,
                                        @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                        container: LazyContainer) extends ModelMicroflowAction

object ModelRestOperationCallAction {
  /**
   * Only ErrorHandlingType is read, and no other stored property reaches this element.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestOperationCallAction = new ModelRestOperationCallAction(id,
    data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
