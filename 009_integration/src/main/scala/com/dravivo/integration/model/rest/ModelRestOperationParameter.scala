/*
 * Holds a named parameter with its microflow parameter, data type, parameter type and owning
 * container as a model element. The companion's apply builds one from a ModelData lookup.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._
import java.util.UUID

case class ModelRestOperationParameter(
  id: UUID,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "MicroflowParameter") microflowParameter: String,
  @ModelProperty(name = "DataType") dataType: String,
  @ModelProperty(name = "ParameterType") parameterType: ModelRestOperationParameterType,
  container: LazyContainer)
  extends ModelElement

object ModelRestOperationParameter {
  /**
   * Each field is read from data under the same key string its ModelProperty annotation names, so
   * renaming one without the other makes them disagree.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestOperationParameter = new ModelRestOperationParameter(
    id,
    name = data[String]("Name"),
    microflowParameter = data[String]("MicroflowParameter"),
    dataType = data[String]("DataType"),
    parameterType = data[ModelRestOperationParameterType]("ParameterType"),
    container = container)
}
