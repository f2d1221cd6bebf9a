/*
 * Model element that selects a workflow definition by naming a variable rather than giving a fixed
 * string; the companion factory rebuilds it from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util._

import com.dravivo.modelstorage._

case class ModelWorkflowDefinitionObjectSelection(
  id: UUID,
        @ModelProperty(name = "WorkflowDefinitionVariable")
  workflowDefinitionVariable: String,
  container: LazyContainer
) extends ModelWorkflowDefinitionSelection {
}

object ModelWorkflowDefinitionObjectSelection {
  /**
   * Reads the string under "WorkflowDefinitionVariable", the key the field's annotation declares,
   * so the stored and declared names agree.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWorkflowDefinitionObjectSelection = ModelWorkflowDefinitionObjectSelection(
    id = id,
               container = container,
               workflowDefinitionVariable = data[String]("WorkflowDefinitionVariable")
  )
}
