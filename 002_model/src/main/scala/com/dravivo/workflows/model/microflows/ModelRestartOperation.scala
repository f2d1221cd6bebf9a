/*
 * Immutable model element holding an id, a lazy container and one string property, with a factory
 * that rebuilds it from stored data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelRestartOperation(id: UUID, @ModelProperty(name = "WorkflowVariable") workflowVariable: String, container: LazyContainer) extends ModelWorkflowOperation

object ModelRestartOperation {
  /**
   * Reads the value under the WorkflowVariable key, the same name the annotation declares, so
   * writing and reading use one key.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestartOperation = {
    new ModelRestartOperation(id, data[String]("WorkflowVariable"), container)
  }
}
