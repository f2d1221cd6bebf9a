/*
 * Pairs a parameter name with the argument text passed for it, as one entry in a microflow call's
 * ParameterMappings sequence.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelMicroflowCallParameterMapping(id: UUID,
                                              @ModelProperty(name = "Parameter") parameter: String,
                                              @ModelProperty(name = "Argument") argument: String,
                                              container: LazyContainer) extends ModelElement {
}

object ModelMicroflowCallParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelMicroflowCallParameterMapping(
    id = id,
    parameter = data("Parameter"),
    argument = data("Argument"),
    container = container)
}
