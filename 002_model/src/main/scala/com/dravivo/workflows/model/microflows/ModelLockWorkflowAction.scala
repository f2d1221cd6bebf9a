/*
 * Models a microflow action that holds a workflow definition selection, a flag for pausing all
 * workflows and an error-handling type. The companion's apply builds it from stored ModelData,
 * reading each field by the key its @ModelProperty annotation names.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage._
import com.dravivo.workflows.model.workflows.ModelWorkflowDefinitionSelection

import java.util.UUID

case class ModelLockWorkflowAction(id: UUID,
                                   @ModelProperty(name = "WorkflowSelection") workflowSelection: ModelWorkflowDefinitionSelection,
                                   @ModelProperty(name = "PauseAllWorkflows") pauseAllWorkflows: Boolean,
                                   @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   override val container: LazyContainer) extends ModelMicroflowAction
object ModelLockWorkflowAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelLockWorkflowAction = {
    ModelLockWorkflowAction(
      id,
      data[ModelWorkflowDefinitionSelection]("WorkflowSelection"),
      data[Boolean]("PauseAllWorkflows"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container)
  }
}
