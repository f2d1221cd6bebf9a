/*
 * Describes a meter action holding a name, optional description, tag mappings and error handling
 * type, each tied to a storage key by its ModelProperty annotation; the companion apply builds one
 * from model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelIncrementCounterMeterAction(
  id: UUID,
  @(ModelProperty @field)(name = "Name")
  name: String,
  @(ModelProperty @field)(name = "Description")
  description: Option[String],
  @(ModelProperty @field)(name = "Tags", elementType = classOf[ModelMeterTagMapping])
  tags: IndexedSeq[ModelMeterTagMapping],
  @(ModelProperty @field)(name = "ErrorHandlingType")
  errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer
) extends ModelMeterAction

object ModelIncrementCounterMeterAction {
  /**
   * Each key read from data matches a field's annotation name, so renaming one without the other
   * breaks the mapping.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelIncrementCounterMeterAction = {
    new ModelIncrementCounterMeterAction(
      id,
      data("Name"),
      data("Description"),
      data("Tags"),
      data("ErrorHandlingType"),
      container
    )
  }
}
