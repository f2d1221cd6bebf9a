/*
 * Case class with an id, a lazy container and one stored string, plus a factory that rebuilds it
 * from model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelRetryOperation(id: UUID, @ModelProperty(name = "WorkflowVariable") workflowVariable: String, container: LazyContainer) extends ModelWorkflowOperation

object ModelRetryOperation {
  /**
   * Looks up WorkflowVariable, matching the annotated property name, and passes id and container
   * through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRetryOperation = {
    new ModelRetryOperation(id, data[String]("WorkflowVariable"), container)
  }
}
