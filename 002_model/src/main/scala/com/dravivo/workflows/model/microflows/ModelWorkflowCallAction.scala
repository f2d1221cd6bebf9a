/*
 * Defines a microflow action that calls a workflow. Its companion factory builds it from stored
 * model data, reading each field by the same key its property annotation names.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

import scala.annotation.meta.field

object ModelWorkflowCallAction {
  /**
   * Each annotated field is read from data by its annotation's key, while id and container pass
   * through unchanged. The case class's own generated apply, which takes every field, stays
   * available beside this overload.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWorkflowCallAction = {
    new ModelWorkflowCallAction(
      id = id,
      workflow = data("Workflow"),
      workflowContextVariable = data("WorkflowContextVariable"),
      useReturnVariable = data("UseReturnVariable"),
      outputVariableName = data("OutputVariableName"),
      errorHandlingType = data("ErrorHandlingType"),
      container = container
    )
  }
}

case class ModelWorkflowCallAction(
  id: UUID,
  @(ModelProperty @field)(name = "Workflow")
  workflow: String,
  @(ModelProperty @field)(name = "WorkflowContextVariable")
  workflowContextVariable: String,
  @(ModelProperty @field)(name = "UseReturnVariable")
  useReturnVariable: Boolean,
  @(ModelProperty @field)(name = "OutputVariableName")
  outputVariableName: String,
  @(ModelProperty @field)(name = "ErrorHandlingType")
  errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer
) extends ModelMicroflowAction
