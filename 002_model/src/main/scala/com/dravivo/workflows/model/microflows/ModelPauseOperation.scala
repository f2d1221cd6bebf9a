/*
 * Records a workflow pause operation naming the workflow variable it targets; the companion's
 * apply reads that name from ModelData.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.modelstorage._

case class ModelPauseOperation(
                                id: java.util.UUID,
                                @ModelProperty(name = "WorkflowVariable") workflowVariable: String,
                                container: LazyContainer
                              ) extends ModelWorkflowOperation

object ModelPauseOperation {
  /**
   * The lookup key mirrors the annotation's WorkflowVariable name, so the two must stay in step.
   */
  def apply(id: java.util.UUID, container: LazyContainer, data: ModelData) = {
    new ModelPauseOperation(
      id,
      data("WorkflowVariable"),
      container
    )
  }
}
