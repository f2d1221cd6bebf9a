/*
 * Model element that selects a workflow definition by a fixed string; the companion factory
 * rebuilds it from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util._

import com.dravivo.modelstorage._

case class ModelWorkflowDefinitionNameSelection(
  id: UUID,
        @ModelProperty(name = "Workflow")
  workflow: String,
  container: LazyContainer
) extends ModelWorkflowDefinitionSelection {
}

object ModelWorkflowDefinitionNameSelection {
  /**
   * Reads the string under "Workflow", the same key the field's annotation declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWorkflowDefinitionNameSelection = ModelWorkflowDefinitionNameSelection(
    id = id,
               container = container,
               workflow = data[String]("Workflow")
  )
}
