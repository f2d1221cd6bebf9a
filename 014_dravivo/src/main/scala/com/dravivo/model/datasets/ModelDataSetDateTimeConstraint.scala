/*
 * A date-time constraint that carries only a name, one subtype of ModelDataSetConstraint, read
 * from stored model data by its Name key.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetDateTimeConstraint(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    container: LazyContainer)
  extends ModelDataSetConstraint

object ModelDataSetDateTimeConstraint {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetDateTimeConstraint = ModelDataSetDateTimeConstraint(id,
    data[String]("Name"),
    container)
}
