/*
 * Describes the mapping of a page parameter name to an optional argument as a model element, built
 * from a ModelData record by the companion apply.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelPageParameterMapping(
  id: UUID,
  @ModelProperty(name = "Parameter")
  parameter: String,
  @ModelProperty(name = "Argument")
  argument: Option[String],
  container: LazyContainer
) extends ModelElement

object ModelPageParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageParameterMapping =
    ModelPageParameterMapping(
      id = id,
      parameter = data[String]("Parameter"),
      argument = data[Option[String]]("Argument"),
      container = container
    )
}
