/*
 * Models one parameter mapping of a JavaScript action call. It keeps only the parameter name,
 * stored under "Parameter", with its id and container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelJavaScriptActionParameterMapping(override val id: UUID, @(ModelProperty @field)(name = "Parameter") parameter: String, override val container: LazyContainer) extends ModelCodeActionParameterMapping

object ModelJavaScriptActionParameterMapping {
  /**
   * Reads the parameter under the same key as the field's annotation.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJavaScriptActionParameterMapping = new ModelJavaScriptActionParameterMapping(id = id, parameter = data[String]("Parameter"), container = container)
}
