/*
 * Holds the stored settings of a microflow action: a workflow definition selection, a flag for
 * resuming all paused workflows and an error handling type, along with its id and container. The
 * companion object builds it from stored model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.workflows.model.workflows.ModelWorkflowDefinitionSelection

case class ModelUnlockWorkflowAction(
	id: UUID,
	@ModelProperty(name = "WorkflowSelection") workflowSelection: ModelWorkflowDefinitionSelection,
	@ModelProperty(name = "ResumeAllPausedWorkflows") resumeAllPausedWorkflows: Boolean,
	@ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
	container: LazyContainer)
extends ModelMicroflowAction

object ModelUnlockWorkflowAction{
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelUnlockWorkflowAction = {
		ModelUnlockWorkflowAction(
			id = id,
			workflowSelection = data[ModelWorkflowDefinitionSelection]("WorkflowSelection"),
			resumeAllPausedWorkflows = data[Boolean]("ResumeAllPausedWorkflows"),
			errorHandlingType = data[ModelErrorHandlingType]("ErrorHandlingType"),
			container = container
		)
	}
}
