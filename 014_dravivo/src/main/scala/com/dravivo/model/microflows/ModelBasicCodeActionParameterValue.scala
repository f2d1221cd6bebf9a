/*
 * Builds a code-action parameter value from stored model data; the factory reads the single
 * ValueExpression string by key into a case class that extends the expression-based parameter
 * value type.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelBasicCodeActionParameterValue {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelBasicCodeActionParameterValue = {
    new ModelBasicCodeActionParameterValue(
      id,
      data.apply[String]("ValueExpression"),
      container
    )
  }
}
case class ModelBasicCodeActionParameterValue(
  id: UUID,
  @ModelProperty(name = "ValueExpression")
  valueExpression:                                   String,
  container:                                         LazyContainer)
    extends ModelExpressionBasedCodeActionParameterValue {}
