/*
 * Reads an integer stored under the key Amount and wraps it, with the id and container, as a
 * ModelTargetUserInput.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

import java.util.UUID

object ModelAbsoluteAmountUserInput {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAbsoluteAmountUserInput =
    new ModelAbsoluteAmountUserInput(id, data[Int]("Amount"), container)
}

case class ModelAbsoluteAmountUserInput(
  id: UUID,
  @ModelProperty(name = "Amount")
  amount: Int,
  container: LazyContainer
) extends ModelTargetUserInput
