/*
 * Describes a named page parameter as a model element; the companion apply reads its Name property
 * from ModelData and keeps the given id and container.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelPageParameter(
  id: UUID,
  @ModelProperty(name = "Name")
  name: String,
  container: LazyContainer
) extends ModelElement

object ModelPageParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageParameter =
    ModelPageParameter(
      id = id,
      name = data[String]("Name"),
      container = container
    )
}
