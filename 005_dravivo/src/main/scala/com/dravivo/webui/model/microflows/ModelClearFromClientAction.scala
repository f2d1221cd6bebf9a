/*
 * Models a microflow action that clears data from the client and carries only its error handling
 * setting, besides the id and container.
 */
package com.dravivo.webui.model.microflows

import java.{util => ju}

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelClearFromClientAction {
  /**
   * Takes the id and container as given; only "ErrorHandlingType" is read from the stored data, as
   * a typed value.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelClearFromClientAction = ModelClearFromClientAction(id, data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}

case class ModelClearFromClientAction(
    id: ju.UUID,
    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
) extends ModelMicroflowAction
