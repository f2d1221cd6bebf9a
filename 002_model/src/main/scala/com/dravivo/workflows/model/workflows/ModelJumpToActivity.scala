/*
 * Models a workflow activity that names its target by a string id, built from stored data under
 * TargetId, Name and Caption.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelJumpToActivity {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJumpToActivity =
    // Arguments follow the constructor's order, with the container last after the three string
    // properties.
    new ModelJumpToActivity(id, data[String]("TargetId"), data[String]("Name"), data[String]("Caption"), container)
}

case class ModelJumpToActivity(
    id: UUID,
    @ModelProperty(name = "TargetId")
    targetId: String,
    @ModelProperty(name = "Name")
    name: String,
    @ModelProperty(name = "Caption")
    caption: String,
    container: LazyContainer
) extends ModelWorkflowActivity
