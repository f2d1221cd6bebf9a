/*
 * Defines a create-list action node and a factory that fills it from raw model data by property
 * key.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelCreateListAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // The stored key "VariableName" fills the field outputVariableName, as its annotation also
    // declares.
    new ModelCreateListAction(id,
      data("Entity"),
      data("VariableName"),
      data("ErrorHandlingType"),
      container)
}

case class ModelCreateListAction(id: UUID,
                                 @ModelProperty(name = "Entity") entity: String,
                                 @ModelProperty(name = "VariableName") outputVariableName: String,
                                 @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                 container: LazyContainer)
  extends ModelMicroflowAction
