/*
 * Describes a list operation that filters a named list variable by an expression. The companion's
 * apply builds it from stored model data by reading the "Expression" and "ListName" entries.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData
import java.util.UUID

case class ModelFilterByExpression(id: UUID, @ModelProperty(name = "Expression") expression: String, @ModelProperty(name = "ListName") listVariableName: String, container: LazyContainer) extends ModelExpressionListOperation {
}

object ModelFilterByExpression{
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFilterByExpression ={
    new ModelFilterByExpression(id, data[String]("Expression"), data[String]("ListName"), container)
  }
}
