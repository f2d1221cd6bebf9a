/*
 * Describes a parallel split workflow activity holding its outcomes plus a name and caption,
 * rebuilt from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelParallelSplitActivity(id: UUID,
  @ModelProperty(name = "Outcomes", elementType = classOf[ModelParallelSplitOutcome]) outcomes: IndexedSeq[ModelParallelSplitOutcome],
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "Caption") caption: String,
  container: LazyContainer) extends ModelWorkflowActivity

object ModelParallelSplitActivity {
  /**
   * Keys read here must match the ModelProperty names above, so renaming one means renaming the
   * other.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelParallelSplitActivity(id,
      outcomes = data[IndexedSeq[ModelParallelSplitOutcome]]("Outcomes"),
      name = data[String]("Name"),
      caption = data[String]("Caption"),
      container
    )
  }
}
