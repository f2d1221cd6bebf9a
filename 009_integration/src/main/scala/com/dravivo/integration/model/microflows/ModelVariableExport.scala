/*
 * An output method that puts an export's result into the variable named by OutputVariableName.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelVariableExport(id: UUID,
                               @ModelProperty(name = "OutputVariableName") outputVariableName: String,
                               container: LazyContainer) extends ModelOutputMethod

object ModelVariableExport {
  /**
   * Reads the one key OutputVariableName.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelVariableExport = new ModelVariableExport(id,
    data[String]("OutputVariableName"), container)
}
