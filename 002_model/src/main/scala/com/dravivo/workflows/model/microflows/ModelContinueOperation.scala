/*
 * Workflow operation model holding one workflow variable name, which the companion factory reads
 * from stored model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelContinueOperation(id: UUID, @ModelProperty(name="WorkflowVariable") workflowVariable: String, container: LazyContainer)
                                 extends ModelWorkflowOperation

object ModelContinueOperation {
  /**
   * The key read here must match the field's ModelProperty name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelContinueOperation = ModelContinueOperation (
    id,
    data[String]("WorkflowVariable"),
    container
  )
}
