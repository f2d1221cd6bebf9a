/*
 * Builds the workflow project settings from stored model data. The companion's apply reads the
 * user entity name and two optional state-change event handlers under string keys, then passes
 * them with the id and container to the case class.
 */
package com.dravivo.workflows.model.settings

import java.util.UUID

import com.dravivo.model.settings.ModelProjectSettingsPart
import com.dravivo.modelstorage._
import com.dravivo.workflows.model.workflows.ModelMicroflowEventHandler

object ModelWorkflowsProjectSettingsPart {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWorkflowsProjectSettingsPart =
    // Arguments follow constructor order, and each key read here is the same string as the
    // @ModelProperty name on the field it fills.
    new ModelWorkflowsProjectSettingsPart(
      id,
      data[String]("UserEntity"),
      data[Option[ModelMicroflowEventHandler]]("WorkflowOnStateChangeEvent"),
      data[Option[ModelMicroflowEventHandler]]("UsertaskOnStateChangeEvent"),
      container
    )
}

case class ModelWorkflowsProjectSettingsPart(
  id: UUID,
  @ModelProperty(name = "UserEntity")
  userEntity: String,
  @ModelProperty(name = "WorkflowOnStateChangeEvent")
  workflowOnStateChangeEvent: Option[ModelMicroflowEventHandler],
  @ModelProperty(name = "UsertaskOnStateChangeEvent")
  usertaskOnStateChangeEvent: Option[ModelMicroflowEventHandler],
  container: LazyContainer
) extends ModelProjectSettingsPart
