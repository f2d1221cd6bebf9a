/*
 * Holds the stored settings of a microflow action declaring a variable, with name, type and
 * initial value as strings, plus error handling type, id and lazy container. The companion apply
 * reads them from ModelData under the ModelProperty keys.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelProperty, ModelData}

case class ModelCreateVariableAction(id: UUID,
                                     @ModelProperty(name="VariableName") variableName: String,
                                     @ModelProperty(name="Type") variableType: String,
                                     @ModelProperty(name="InitialValue") initialValue: String,
                                     @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     container: LazyContainer) extends ModelMicroflowAction

object ModelCreateVariableAction {

  /**
   * Argument order must follow the constructor, since three adjacent parameters are Strings and a
   * swap would still compile.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCreateVariableAction = {
    new ModelCreateVariableAction(id,
      data[String]("VariableName"),
      data[String]("Type"),
      data[String]("InitialValue"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container)
  }

}
