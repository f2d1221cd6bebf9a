/*
 * Models a code action parameter value that names an entity and carries a value expression, both
 * held as plain strings. The companion apply rebuilds an instance from stored ModelData by reading
 * each property under its annotated name.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.annotation.meta.field

case class ModelEntityTypeCodeActionParameterValue(
                                                    override val id: UUID,
                                                    @(ModelProperty @field)(name = "Entity") entity: String,
                                                    @(ModelProperty @field)(name = "ValueExpression") override val valueExpression: String,
                                                    override val container: LazyContainer
                                                   ) extends
  ModelExpressionBasedCodeActionParameterValue

object ModelEntityTypeCodeActionParameterValue {
  /**
   * Entity and ValueExpression are both String, so the compiler cannot catch swapped keys or
   * arguments; the keys must match the ModelProperty names and follow constructor order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelEntityTypeCodeActionParameterValue = {
    ModelEntityTypeCodeActionParameterValue(
      id,
      data[String]("Entity"),
      data[String]("ValueExpression"),
      container
    )
  }
}
