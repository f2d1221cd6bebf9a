/*
 * Condition outcome that holds only the flow to follow, rebuilt from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

object ModelVoidConditionOutcome {
  /**
   * Fills flow from the Flow entry, the same key the annotation declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelVoidConditionOutcome = ModelVoidConditionOutcome(id, data("Flow"), container)
}

case class ModelVoidConditionOutcome(id: UUID, @ModelProperty(name = "Flow") flow: ModelFlow, container: LazyContainer) extends ModelConditionOutcome
