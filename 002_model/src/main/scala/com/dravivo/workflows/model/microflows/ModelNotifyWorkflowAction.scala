/*
 * Models a microflow action holding a workflow variable, an activity, an output variable name and
 * an error-handling type. Its companion's apply fills these from ModelData by annotated property
 * name.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage._

import java.util.UUID

/**
 * The first three properties are kept as plain strings, and nothing in this class resolves or
 * checks them.
 */
case class ModelNotifyWorkflowAction(id: UUID,
                                     @ModelProperty(name = "WorkflowVariable") workflowVariable: String,
                                     @ModelProperty(name = "Activity") activity: String,
                                     @ModelProperty(name = "OutputVariableName") outputVariableName: String,
                                     @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     override val container: LazyContainer) extends ModelMicroflowAction
object ModelNotifyWorkflowAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNotifyWorkflowAction = {
    ModelNotifyWorkflowAction(
      id,
      data[String]("WorkflowVariable"),
      data[String]("Activity"),
      data[String]("OutputVariableName"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container)
  }
}
