/*
 * Describes a find step built from stored model data: an expression, an optional attribute and an
 * optional association, and the name of the list variable. Each stored value is keyed by its
 * field's ModelProperty name.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelFind(
    id: UUID,

    @ModelProperty(name = "Expression")
    expression: String,
    @ModelProperty(name = "Attribute")
    attribute: Option[String],
    @ModelProperty(name = "Association")
    association: Option[String],
    @ModelProperty(name = "ListName")
    listVariableName: String,

    container: LazyContainer) extends ModelInspectAttribute

object ModelFind {
  /**
   * Reads each field from data under the same key that its ModelProperty annotation declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelFind(
    id = id,
    expression = data[String]("Expression"),
    attribute = data[Option[String]]("Attribute"),
    association = data[Option[String]]("Association"),
    listVariableName = data[String]("ListName"),
    container = container
  )
}
