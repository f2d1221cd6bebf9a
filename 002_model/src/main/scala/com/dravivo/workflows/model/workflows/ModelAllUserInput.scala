package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

import java.util.UUID

object ModelAllUserInput {
  // This element has no stored properties, so the model data is not read.
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAllUserInput =
    new ModelAllUserInput(id, container)
}

/**
 * With no properties, two instances are equal only when their id and container are equal.
 */
case class ModelAllUserInput(
  id: UUID,
  container: LazyContainer
) extends ModelTargetUserInput
