/*
 * Models one outcome of a user task, pairing a string value with a flow, and is built from
 * ModelData by property name.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.annotation.meta.field

case class ModelUserTaskOutcome(id: UUID,
                                @(ModelProperty @field)(name = "Value") value: String,
                                @(ModelProperty @field)(name = "Flow") flow: ModelFlow,
                                container: LazyContainer
                               ) extends ModelOutcome

object ModelUserTaskOutcome {
  /**
   * Keys repeat the ModelProperty names above; keep them in step when renaming either.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelUserTaskOutcome =
    new ModelUserTaskOutcome(id, data("Value"), data("Flow"), container)
}
