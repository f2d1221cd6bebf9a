/*
 * Builds a nanoflow call parameter mapping element that holds a parameter string and an argument
 * string, each read from data by key.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}
import java.util.UUID

object ModelNanoflowCallParameterMapping {

  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ): ModelNanoflowCallParameterMapping = {
    // Order matters here: both fields are strings, so swapping Parameter and Argument would still
    // compile.
    ModelNanoflowCallParameterMapping(
      id,
      data("Parameter"),
      data("Argument"),
      container
    )
  }

}

case class ModelNanoflowCallParameterMapping(
    override val id: UUID,
    @ModelProperty(name = "Parameter") parameter: String,
    @ModelProperty(name = "Argument") argument: String,
    override val container: LazyContainer
) extends ModelElement
