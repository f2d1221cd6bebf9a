/*
 * Models a microflow action that runs one microflow call, names the variable that receives its
 * result and sets an error handling type; the companion apply fills these fields from stored
 * ModelData.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID

/**
 * The field outputVariableName is stored and read under the key ResultVariableName, so the
 * annotation and apply must both keep that stored key, not the field name.
 */
case class ModelMicroflowCallAction(id: UUID,
                                    @ModelProperty(name = "MicroflowCall") microflowCall: ModelMicroflowCall,
                                    @ModelProperty(name = "ResultVariableName") outputVariableName: String,
                                    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                    container: LazyContainer) extends ModelMicroflowAction {
}

object ModelMicroflowCallAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelMicroflowCallAction(
    id = id,
    microflowCall = data("MicroflowCall"),
    outputVariableName = data("ResultVariableName"),
    errorHandlingType = data("ErrorHandlingType"),
    container = container)
}
