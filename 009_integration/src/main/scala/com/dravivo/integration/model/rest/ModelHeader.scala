/*
 * Represents a named header model element whose value is a template; the companion rebuilds it
 * from model data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelHeader(id: UUID,
                       @ModelProperty(name = "Name") name: String,
                       @ModelProperty(name = "Value") value: ModelValueTemplate,
                       container: LazyContainer) extends com.dravivo.modelstorage.ModelElement

object ModelHeader {
  /**
   * Keys Name and Value mirror the ModelProperty names on the case class fields.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHeader = new ModelHeader(id,
    data[String]("Name"),
    data[ModelValueTemplate]("Value"),
    container)
}
