/*
 * Holds one member change of a microflow action, made up of an optional attribute or association,
 * a change type and a value, and read from ModelData by the companion apply.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelMemberChange(
    id: UUID,
    @ModelProperty(name = "Attribute") attribute: Option[String],
    @ModelProperty(name = "Association") association: Option[String],
    @ModelProperty(name = "Type") `type`: ModelChangeActionItemType,
    @ModelProperty(name = "Value") value: String,
    container: LazyContainer
) extends ModelElement

object ModelMemberChange {
  /**
   * Attribute and Association are read as Option, so either may be absent; Value is read as a
   * plain String.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMemberChange =
    ModelMemberChange(
      id,
      data[Option[String]]("Attribute"),
      data[Option[String]]("Association"),
      data[ModelChangeActionItemType]("Type"),
      data[String]("Value"),
      container
    )
}
