/*
 * Defines a microflow action that holds a workflow operation and an error handling type. Its
 * companion builds it from stored data, using keys that match its property annotation names.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

import scala.annotation.meta.field

object ModelWorkflowOperationAction {
  /**
   * The "Operation" lookup must yield a ModelWorkflowOperation element rather than a plain value
   * such as a String.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWorkflowOperationAction = {
    new ModelWorkflowOperationAction(
      id = id,
      operation = data("Operation"),
      errorHandlingType = data("ErrorHandlingType"),
      container = container
    )
  }
}

case class ModelWorkflowOperationAction(
  id: UUID,
  @(ModelProperty @field)(name = "Operation")
  operation: ModelWorkflowOperation,
  @(ModelProperty @field)(name = "ErrorHandlingType")
  errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer
) extends ModelMicroflowAction
