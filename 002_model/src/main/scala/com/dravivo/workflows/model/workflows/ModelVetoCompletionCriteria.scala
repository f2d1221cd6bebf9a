/*
 * User-task completion criterion that references one outcome, which the annotation stores as a
 * pointer; the companion apply rebuilds it from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

object ModelVetoCompletionCriteria {
  /**
   * Looks up the outcome under the key the annotation names, so renaming either one means renaming
   * both.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelVetoCompletionCriteria = ModelVetoCompletionCriteria(id, data("VetoOutcomePointer"), container)
}

case class ModelVetoCompletionCriteria(id: UUID, @ModelProperty(name = "VetoOutcomePointer", isPointer = true) vetoOutcome: ModelUserTaskOutcome, container: LazyContainer) extends ModelUserTaskCompletionCriteria
