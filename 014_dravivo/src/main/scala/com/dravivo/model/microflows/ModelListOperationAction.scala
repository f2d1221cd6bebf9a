/*
 * Models a microflow action that applies a list operation, stores its outcome under a result
 * variable name and carries an error handling type; the companion apply fills each field from
 * stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelListOperationAction(id: UUID, @ModelProperty(name = "NewOperation") operation: ModelListOperation, @ModelProperty(name = "ResultVariableName") outputVariableName: String, @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType, container: LazyContainer)
  extends ModelMicroflowAction

object ModelListOperationAction {
  /**
   * Each key read from data matches the ModelProperty name on the field it fills, so NewOperation
   * feeds operation; id and container pass through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelListOperationAction(id, data[ModelListOperation]("NewOperation"), data[String]("ResultVariableName"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
