/*
 * Records an open-workflow microflow action with its workflow variable and error handling, built
 * from ModelData by the companion's apply.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows._
import com.dravivo.modelstorage._

case class ModelOpenWorkflowAction(
    id: java.util.UUID,
    @ModelProperty(name = "WorkflowVariable") workflowVariable: String,
    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
) extends ModelMicroflowAction
object ModelOpenWorkflowAction {
  /**
   * Only the two annotated fields come from data; the id and container pass through unchanged.
   */
  def apply(id: java.util.UUID, container: LazyContainer, data: ModelData) = {
    new ModelOpenWorkflowAction(
      id,
      data("WorkflowVariable"),
      data("ErrorHandlingType"),
      container
    )
  }
}
