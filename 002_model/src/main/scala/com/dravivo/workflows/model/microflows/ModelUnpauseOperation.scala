/*
 * Holds a workflow operation's id, container and the string stored under WorkflowVariable, and
 * builds it from model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelUnpauseOperation (
	id: UUID,
	@ModelProperty(name = "WorkflowVariable") workflowVariable: String,
	container: LazyContainer
 ) extends ModelWorkflowOperation

object ModelUnpauseOperation {
	/**
	 * Reads WorkflowVariable as a String under the annotation's name. The id and container are
	 * passed straight through.
	 */
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelUnpauseOperation = {
		ModelUnpauseOperation(
			id = id,
			workflowVariable = data[String]("WorkflowVariable"),
			container = container
		)
	}
}
