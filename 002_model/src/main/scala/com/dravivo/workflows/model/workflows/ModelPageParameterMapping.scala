/*
 * Holds one pairing of a parameter name with an expression string, under a lazily resolved
 * container.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelPageParameterMapping(id: UUID,
  @ModelProperty(name = "Parameter") parameter: String,
  @ModelProperty(name = "Expression") expression: String,
  container: LazyContainer) extends ModelElement

object ModelPageParameterMapping {
  /**
   * Reads each field under the key its ModelProperty annotation names.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelPageParameterMapping(id,
      parameter = data[String]("Parameter"),
      expression = data[String]("Expression"),
      container
    )
  }
}
