/*
 * Builds a boolean condition outcome from stored model data, pairing a true or false value with
 * the flow it leads to.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

object ModelBooleanConditionOutcome {
    def apply(id: UUID, container: LazyContainer, data: ModelData) = {
      // The keys read here match the @ModelProperty names on the case class fields.
      new ModelBooleanConditionOutcome(id, data("Value"), data("Flow"), container)
    }
}

case class ModelBooleanConditionOutcome(
  id: UUID,
  @ModelProperty(name = "Value") value: Boolean,
  @ModelProperty(name = "Flow") flow: ModelFlow,
  container: LazyContainer)
extends ModelConditionOutcome
