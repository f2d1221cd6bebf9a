/*
 * A numeric constraint that carries only a name, one subtype of ModelDataSetConstraint, read from
 * stored model data by its Name key.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetNumericConstraint(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    container: LazyContainer)
  extends ModelDataSetConstraint

object ModelDataSetNumericConstraint {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetNumericConstraint = ModelDataSetNumericConstraint(id,
    data[String]("Name"),
    container)
}
