/*
 * Models a change-variable microflow action: variable name, new value kept as a string, and error
 * handling type, with a factory reading them from stored data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

  case class ModelChangeVariableAction(id: UUID,
                                 @ModelProperty(name="ChangeVariableName") changeVariableName: String,
                                 @ModelProperty(name="Value") value: String,
                                 @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                 container: LazyContainer) extends ModelMicroflowAction
  object ModelChangeVariableAction {
    /**
     * Keys match the ModelProperty names on the fields; id and container come from the caller.
     */
    def apply(id: UUID, container: LazyContainer, data: ModelData): ModelChangeVariableAction = {
      ModelChangeVariableAction(id, data("ChangeVariableName"), data("Value"), data("ErrorHandlingType"), container)
    }
  }
