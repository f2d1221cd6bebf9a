/*
 * Represents a while-loop source in a microflow model, holding the loop's condition expression
 * text alongside its identifier and lazily resolved container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelWhileLoopCondition(
    val id: UUID,
    @ModelProperty(name = "WhileExpression") val whileExpression: String,
    val container: LazyContainer)
    extends ModelLoopSource

object ModelWhileLoopCondition {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWhileLoopCondition =
    // Fills the field from the same "WhileExpression" key that its ModelProperty annotation names.
    ModelWhileLoopCondition(id, data("WhileExpression"), container)
}
