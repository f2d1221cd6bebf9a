/*
 * Holds a split condition given as an expression string. The companion's apply builds it from
 * stored model data by reading the "Expression" entry, the same name the field's ModelProperty
 * annotation uses.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData
import java.util.UUID

case class ModelExpressionSplitCondition(id: UUID, @ModelProperty(name = "Expression") expression: String,  container: LazyContainer) extends ModelSplitCondition {
}

object ModelExpressionSplitCondition{
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExpressionSplitCondition ={
    new ModelExpressionSplitCondition(id, data[String]("Expression"), container)
  }
}
