/*
 * Represents a microflow cast action whose fields are read by key name from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelCastAction {
  /**
   * Reads the VariableName and ErrorHandlingType entries, the same keys named by the ModelProperty
   * annotations on the matching fields.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCastAction = {
    ModelCastAction(
      id,
      data[String]("VariableName"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container)
  }
}

case class ModelCastAction(
  id: UUID,
  @ModelProperty(name="VariableName") outputVariableName: String,
  @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer)
extends ModelMicroflowAction
