/*
 * Models an exclusive split activity: an Expression string plus an ordered list of condition
 * outcomes, with Name and Caption, all tagged as stored properties.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelExclusiveSplitActivity (
  id: UUID,
  @ModelProperty(name = "Expression")
  expression: String,
  @ModelProperty(name = "Outcomes", elementType=classOf[ModelConditionOutcome])
  override val outcomes: IndexedSeq[ModelConditionOutcome],
  @ModelProperty(name = "Name")
  override val name: String,
  @ModelProperty(name = "Caption")
  override val caption: String,
  container: LazyContainer
) extends ModelConditionOutcomeActivity

object ModelExclusiveSplitActivity {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExclusiveSplitActivity = {

    ModelExclusiveSplitActivity(
      id,
      data[String]("Expression"),
      data[IndexedSeq[ModelConditionOutcome]]("Outcomes"),
      data[String]("Name"),
      data[String]("Caption"),
      container
    )
  }
}
