/*
 * Models a parallel-split outcome that names one flow, rebuilt from stored data by its companion
 * factory.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelParallelSplitOutcome(id: UUID, @ModelProperty(name = "Flow") flow: ModelFlow, container: LazyContainer) extends
  ModelOutcome

object ModelParallelSplitOutcome {
  /**
   * The "Flow" key matches the property annotation's name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelParallelSplitOutcome(id, data[ModelFlow]("Flow"), container)
}
