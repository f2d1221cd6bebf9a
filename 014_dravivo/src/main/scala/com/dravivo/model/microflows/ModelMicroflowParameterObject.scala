/*
 * Describes a microflow parameter as a microflow object with a name and a type name, both plain
 * strings read from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelMicroflowParameterObject(
  val id: UUID,
  @ModelProperty(name = "Name") val name: String,
  @ModelProperty(name = "Type") val variableType: String,

  val container: LazyContainer
) extends ModelMicroflowObject

object ModelMicroflowParameterObject {

  /**
   * Maps the stored "Type" entry onto variableType, while name, id and container keep their
   * constructor order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowParameterObject =
    new ModelMicroflowParameterObject(
      id,
      data("Name"),
      data("Type"),
      container
    )
}
