/*
 * Describes a gauge meter action built from stored model data. It holds a value string, a meter
 * name with an optional description, a list of tag mappings and an error-handling type, and it
 * keeps its LazyContainer as given.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelGaugeMeterAction(
    id: UUID,

    @ModelProperty(name = "Value")
    value: String,

    @ModelProperty(name = "Name")
    name: String,
    @ModelProperty(name = "Description")
    description: Option[String],

    @ModelProperty(name = "Tags", elementType = classOf[ModelMeterTagMapping])
    tags: IndexedSeq[ModelMeterTagMapping],

    @ModelProperty(name = "ErrorHandlingType")
    errorHandlingType: ModelErrorHandlingType,

    container: LazyContainer
) extends ModelMeterAction

object ModelGaugeMeterAction {
  /**
   * Reads each field under its ModelProperty key, and reads Tags as an indexed sequence of the
   * element type that its annotation declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelGaugeMeterAction(
    id = id,
    value = data[String]("Value"),
    name = data[String]("Name"),
    description = data[Option[String]]("Description"),
    tags = data[IndexedSeq[ModelMeterTagMapping]]("Tags"),
    errorHandlingType = data[ModelErrorHandlingType]("ErrorHandlingType"),
    container = container
  )
}
