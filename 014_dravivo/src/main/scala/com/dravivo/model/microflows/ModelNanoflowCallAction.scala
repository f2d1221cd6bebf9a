/*
 * Builds a nanoflow call action from stored model data: the three-argument apply reads each
 * property from data by key and hands it, with the id and container, to the case class
 * constructor.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import java.util.UUID

object ModelNanoflowCallAction {

  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ): ModelNanoflowCallAction = {
    // Arguments are positional, so their order must match the constructor; each key matches that
    // field's ModelProperty name.
    ModelNanoflowCallAction(
      id,
      data("NanoflowCall"),
      data("UseReturnVariable"),
      data("OutputVariableName"),
      data("ErrorHandlingType"),
      container
    )
  }

}

case class ModelNanoflowCallAction(
    override val id: UUID,
    @ModelProperty(name = "NanoflowCall") nanoflowCall: ModelNanoflowCall,
    @ModelProperty(name = "UseReturnVariable") useReturnVariable: Boolean,
    @ModelProperty(name = "OutputVariableName") outputVariableName: String,
    @ModelProperty(name = "ErrorHandlingType") override val errorHandlingType: ModelErrorHandlingType,
    override val container: LazyContainer
) extends ModelMicroflowAction
