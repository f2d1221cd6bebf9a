/*
 * A constraint that names an entity by string besides its own name, one subtype of
 * ModelDataSetConstraint, read from stored model data; the entity is not resolved here.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetObjectConstraint(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Entity") entity: String,
    container: LazyContainer)
  extends ModelDataSetConstraint

object ModelDataSetObjectConstraint {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetObjectConstraint = ModelDataSetObjectConstraint(id,
    data[String]("Name"),
    data[String]("Entity"),
    container)
}
