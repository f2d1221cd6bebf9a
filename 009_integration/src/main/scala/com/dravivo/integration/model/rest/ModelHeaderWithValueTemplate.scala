/*
 * Builds a model element that pairs a header name with a value template, both read by key from
 * stored model data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

object ModelHeaderWithValueTemplate {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHeaderWithValueTemplate = {
    // The keys Name and Value passed to data repeat the ModelProperty names on the fields below,
    // so the two must change together.
    ModelHeaderWithValueTemplate(id, data[String]("Name"), data[ModelValueTemplate]("Value"), container)
  }
}

case class ModelHeaderWithValueTemplate(id: UUID,
                                        @ModelProperty(name = "Name")
                                        name: String,
                                        @ModelProperty(name = "Value")
                                        value: ModelValueTemplate,
                                        container: LazyContainer) extends ModelElement
