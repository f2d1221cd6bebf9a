/*
 * A microflow action model element whose only modelled property is its error handling type. apply
 * reads ErrorHandlingType from ModelData, the key matching the @ModelProperty name, and keeps the
 * id and container as given.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}

case class ModelCallExternalAction(id: UUID,
                                   @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   container: LazyContainer) extends ModelMicroflowAction

object ModelCallExternalAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallExternalAction = new ModelCallExternalAction(id,
    data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
