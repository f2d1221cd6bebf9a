/*
 * A microflow action model element whose only modelled property is its error handling type. apply
 * reads ErrorHandlingType from ModelData under the @ModelProperty key, and keeps the id and
 * container as given.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}

case class ModelDeleteExternalObject(id: UUID,
                                     @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     container: LazyContainer) extends ModelMicroflowAction

object ModelDeleteExternalObject {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDeleteExternalObject = new ModelDeleteExternalObject(id,
    data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
