/*
 * Microflow action model naming a workflow variable, a workflow, an output variable and an error
 * handling type. The companion factory turns stored model data into an instance, one key per
 * annotated field.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Workflow and WorkflowVariable are separate strings, each kept under its own stored key.
 */
case class ModelGetWorkflowDataAction(id: UUID, @ModelProperty(name="WorkflowVariable") workflowVariable: String, @ModelProperty(name="Workflow") workflow: String,
                                      @ModelProperty(name="OutputVariableName") outputVariableName: String, @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                      container: LazyContainer)
                                     extends ModelMicroflowAction

object ModelGetWorkflowDataAction {
  /**
   * The three String reads are matched to fields only by position, so a wrong order compiles but
   * mixes up the fields.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGetWorkflowDataAction = ModelGetWorkflowDataAction(
    id,
    data[String]("WorkflowVariable"),
    data[String]("Workflow"),
    data[String]("OutputVariableName"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}
