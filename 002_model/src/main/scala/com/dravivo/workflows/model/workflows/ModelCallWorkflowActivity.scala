/*
 * Holds a workflow activity that calls another workflow by its Workflow value, with parameter
 * mappings, an async flag, a name and a caption. The companion apply builds it from stored
 * ModelData, reading each property under the key its @ModelProperty annotation names.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelCallWorkflowActivity(
    id: UUID, 

    @ModelProperty(name = "Workflow") 
    workflow: String,

    @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWorkflowCallParameterMapping])
    parameterMappings: IndexedSeq[ModelWorkflowCallParameterMapping],

    @ModelProperty(name = "ExecuteAsync") 
    executeAsync: Boolean,

    @ModelProperty(name = "Name")
    name: String,

    @ModelProperty(name = "Caption")
    caption: String,

    container: LazyContainer
) extends ModelWorkflowActivity

object ModelCallWorkflowActivity {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallWorkflowActivity = {
    // Reads values in constructor order; each key must match its field's annotation, or the apply
    // reads a different property than the annotation declares.
    new ModelCallWorkflowActivity(id, data[String]("Workflow"), data[IndexedSeq[ModelWorkflowCallParameterMapping]]("ParameterMappings"), data[Boolean]("ExecuteAsync"), data[String]("Name"), data[String]("Caption"), container)
  }
}
