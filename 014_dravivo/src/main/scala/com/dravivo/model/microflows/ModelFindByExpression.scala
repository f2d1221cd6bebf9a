/*
 * Describes a find step that has only an expression and a list variable name. It is built from
 * stored model data under keys that match its ModelProperty names.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelFindByExpression(
    id: UUID,

    @ModelProperty(name = "Expression")
    expression: String,
    @ModelProperty(name = "ListName")
    listVariableName: String,

    container: LazyContainer) extends ModelExpressionListOperation

object ModelFindByExpression {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelFindByExpression(
    id = id,
    expression = data[String]("Expression"),
    listVariableName = data[String]("ListName"),
    container = container
  )
}
