/*
 * Turns stored model data into a threshold-based user-task completion criteria. The companion
 * reads the completion type, threshold and fallback outcome pointer by key, and the case class
 * keeps them with the id and container.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelThresholdCompletionCriteria {
  /**
   * Each key read here matches its field's ModelProperty name, while the id and container are
   * passed straight through.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelThresholdCompletionCriteria(
      id,
      data[ModelCompletionType]("CompletionType"),
      data[Int]("Threshold"),
      data[ModelUserTaskOutcome]("FallbackOutcomePointer"),
      container)
}

case class ModelThresholdCompletionCriteria(
  id: UUID,
  @ModelProperty(name = "CompletionType")
  completionType: ModelCompletionType,
  @ModelProperty(name = "Threshold")
  threshold: Int,
  @ModelProperty(name = "FallbackOutcomePointer", isPointer = true)
  fallbackOutcome: ModelUserTaskOutcome,
  container: LazyContainer)
    extends ModelUserTaskCompletionCriteria
