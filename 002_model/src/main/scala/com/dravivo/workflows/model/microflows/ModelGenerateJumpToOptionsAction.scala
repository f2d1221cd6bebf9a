/*
 * Microflow action model naming a workflow variable, an output variable and an error handling
 * type. The companion factory builds it from stored model data, reading each field under the key
 * its ModelProperty annotation gives.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelGenerateJumpToOptionsAction(id: UUID, @ModelProperty(name="WorkflowVariable") workflowVariable: String, @ModelProperty(name="OutputVariableName") outputVariableName: String,
                                            @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType, container: LazyContainer)
                                           extends ModelMicroflowAction

object ModelGenerateJumpToOptionsAction {
  /**
   * Both String fields are filled by position. Swapping the WorkflowVariable and
   * OutputVariableName reads would still compile but put each value in the other's field.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGenerateJumpToOptionsAction = ModelGenerateJumpToOptionsAction(
    id,
    data[String]("WorkflowVariable"),
    data[String]("OutputVariableName"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}
