/*
 * Describes a microflow action that reads a jump-to-details variable, names an output variable and
 * carries an error handling type, with a companion that rebuilds it from stored model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelApplyJumpToOptionAction(
  id: UUID,
  @ModelProperty(name = "WorkflowJumpToDetailsVariable") workflowJumpToDetailsVariable: String,
  @ModelProperty(name = "OutputVariableName") outputVariableName: String,
  @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer) extends ModelMicroflowAction {
}

object ModelApplyJumpToOptionAction {
  /**
   * Takes the container before the data, unlike the constructor, which takes it last; each field
   * is fetched by its annotated property name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelApplyJumpToOptionAction =
    new ModelApplyJumpToOptionAction(id, data[String]("WorkflowJumpToDetailsVariable"),
      data[String]("OutputVariableName"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
