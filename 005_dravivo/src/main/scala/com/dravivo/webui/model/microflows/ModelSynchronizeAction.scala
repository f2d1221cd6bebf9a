/*
 * Models a microflow synchronize action whose only stored property is its error handling type. The
 * companion's apply reads it from ModelData under the key its ModelProperty annotation names, and
 * passes id and container through.
 */
package com.dravivo.webui.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelSynchronizeAction(id: UUID,
                                  @ModelProperty(name = "ErrorHandlingType")
                                  errorHandlingType: ModelErrorHandlingType,
                                  container: LazyContainer)
  extends ModelMicroflowAction

object ModelSynchronizeAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSynchronizeAction = ModelSynchronizeAction(
    id,
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}
