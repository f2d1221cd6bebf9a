/*
 * User task completion criteria holding one fallback outcome, whose property is marked as a
 * pointer. The companion apply rebuilds it from ModelData.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelConsensusCompletionCriteria (
    id: UUID,

    @ModelProperty(name = "FallbackOutcomePointer", isPointer = true)
    fallbackOutcome: ModelUserTaskOutcome,

    container: LazyContainer
) extends ModelUserTaskCompletionCriteria

object ModelConsensusCompletionCriteria {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConsensusCompletionCriteria = {
    // Reads the FallbackOutcomePointer key, the same key the field's annotation names.
    new ModelConsensusCompletionCriteria(id, data[ModelUserTaskOutcome]("FallbackOutcomePointer"), container)
  }
}
