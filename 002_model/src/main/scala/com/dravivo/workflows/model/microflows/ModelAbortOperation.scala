/*
 * Describes a workflow operation that names a workflow variable and carries a reason as a string
 * template, rebuildable from stored model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelAbortOperation(
  id: UUID,
  @ModelProperty(name = "WorkflowVariable") workflowVariable: String,
  @ModelProperty(name = "Reason") reason: ModelStringTemplate,
  container: LazyContainer) extends ModelWorkflowOperation {
}

object ModelAbortOperation {
  /**
   * Keys must match the ModelProperty names; the reason is read directly as a ModelStringTemplate.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAbortOperation =
    new ModelAbortOperation(id, data[String]("WorkflowVariable"), data[ModelStringTemplate]("Reason"),
      container)
}
