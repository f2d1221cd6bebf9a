/*
 * Workflow activity record holding a name and a caption, rebuilt from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

object ModelWaitForNotificationActivity {
  /**
   * Name and Caption are both Strings, so swapping the two keys would still compile but silently
   * swap the values.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWaitForNotificationActivity = ModelWaitForNotificationActivity(id, data("Name"), data("Caption"), container)
}

case class ModelWaitForNotificationActivity(id: UUID, @ModelProperty(name = "Name") name: String, @ModelProperty(name = "Caption") caption: String, container: LazyContainer) extends ModelWorkflowActivity
