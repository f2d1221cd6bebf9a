/*
 * Models a target user input whose amount is an integer percentage, rebuilt from stored data by
 * its companion.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelPercentageAmountUserInput(id: UUID, @ModelProperty(name = "Percentage") percentage: Int, container: LazyContainer) extends
  ModelTargetUserInput

object ModelPercentageAmountUserInput {
  /**
   * Reads the "Percentage" key as an Int.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelPercentageAmountUserInput(id, data[Int]("Percentage"), container)
}
