/*
 * Models a parameter holding an entity string and a name, with a factory rebuilding it from stored
 * model data.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelParameter(id: UUID, @ModelProperty(name = "Entity") entity: String, @ModelProperty(name = "Name") name: String, container: LazyContainer) extends
  ModelElement

object ModelParameter {
  /**
   * Both keys match the property annotation names.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelParameter(id, data[String]("Entity"), data[String]("Name"), container)
}
