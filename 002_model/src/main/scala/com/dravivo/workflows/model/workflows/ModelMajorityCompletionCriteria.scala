/*
 * Models a user-task completion criterion holding a completion type and a fallback outcome, built
 * from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelMajorityCompletionCriteria {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMajorityCompletionCriteria =
    // The fallback outcome is read under the FallbackOutcomePointer key, which the annotation
    // below marks as a pointer, so the field's name differs from its stored key.
    new ModelMajorityCompletionCriteria(id,
                                        data[ModelCompletionType]("CompletionType"),
                                        data[ModelUserTaskOutcome]("FallbackOutcomePointer"),
                                        container)
}

case class ModelMajorityCompletionCriteria(
    id: UUID,
    @ModelProperty(name = "CompletionType")
    completionType: ModelCompletionType,
    @ModelProperty(name = "FallbackOutcomePointer", isPointer = true)
    fallbackOutcome: ModelUserTaskOutcome,
    container: LazyContainer
) extends ModelUserTaskCompletionCriteria
