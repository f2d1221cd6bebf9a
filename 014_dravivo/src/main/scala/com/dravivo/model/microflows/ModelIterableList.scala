/*
 * Models a loop source that names a list variable and a variable name, both read from ModelData
 * under the keys its ModelProperty annotations give.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelIterableList(id: UUID,
                     @ModelProperty(name = "ListVariableName") listVariableName: String,
                     @ModelProperty(name = "VariableName") variableName: String,
                     container: LazyContainer) extends ModelLoopSource

object ModelIterableList {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelIterableList(id, data[String]("ListVariableName"), data[String]("VariableName"), container)
}
