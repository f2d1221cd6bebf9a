/*
 * Represents a workflow end activity as an immutable case class whose Name and Caption map to
 * stored properties.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelEndWorkflowActivity (
  id: UUID,
  @ModelProperty(name = "Name")
  override val name: String,
  @ModelProperty(name = "Caption")
  override val caption: String,
  container: LazyContainer
) extends ModelWorkflowActivity

object ModelEndWorkflowActivity {
  /**
   * Reads each field from loaded data under the key its annotation declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelEndWorkflowActivity = {
    ModelEndWorkflowActivity(
      id,
      data[String]("Name"),
      data[String]("Caption"),
      container)
  }
}
