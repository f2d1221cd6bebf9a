/*
 * Models a user-task completion by a single input, carrying no properties beyond its id and
 * container.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelSingleInputCompletion(id: UUID, container: LazyContainer) extends ModelUserTaskCompletion

object ModelSingleInputCompletion {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelSingleInputCompletion(id, container)
}
