/*
 * Records whether one constraint is enabled inside a parameter's access entry, read from stored
 * model data.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetConstraintAccess(
    id: UUID,
    @ModelProperty(name = "Constraint") constraint: Option[ModelDataSetConstraint],
    @ModelProperty(name = "Enabled") enabled: Boolean,
    container: LazyContainer)
  extends ModelElement

object ModelDataSetConstraintAccess {
  /**
   * Constraint is read as an Option, so an entry may hold no constraint while still carrying its
   * Enabled flag.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetConstraintAccess = ModelDataSetConstraintAccess(id,
    data[Option[ModelDataSetConstraint]]("Constraint"),
    data[Boolean]("Enabled"),
    container)
}
