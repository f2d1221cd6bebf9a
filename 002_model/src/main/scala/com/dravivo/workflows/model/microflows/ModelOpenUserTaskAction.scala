/*
 * Holds an open-user-task microflow action as an immutable record, with each annotated field
 * naming its stored property. The companion's apply fills the record from ModelData using those
 * names.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows._
import com.dravivo.modelstorage._

case class ModelOpenUserTaskAction(
    id: java.util.UUID,
    @ModelProperty(name = "UserTaskVariable") userTaskVariable: String,
    @ModelProperty(name = "AssignOnOpen") assignOnOpen: Boolean,
    @ModelProperty(name = "OpenWhenAssigned") openWhenAssigned: Boolean,
    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
) extends ModelMicroflowAction
object ModelOpenUserTaskAction {
  /**
   * The lookup keys repeat the annotation names, so renaming a property means changing both.
   */
  def apply(id: java.util.UUID, container: LazyContainer, data: ModelData) = {
    new ModelOpenUserTaskAction(
      id,
      data("UserTaskVariable"),
      data("AssignOnOpen"),
      data("OpenWhenAssigned"),
      data("ErrorHandlingType"),
      container
    )
  }
}
