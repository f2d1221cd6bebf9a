/*
 * Holds one parameter-to-value pair of a Java action call, built from ModelData the same way as
 * the call action, by reading its Parameter and Value keys.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelJavaActionParameterMapping(
  id: UUID,
  @ModelProperty(name = "Parameter")
  parameter: String,
  @ModelProperty(name = "Value")
  parameterValue: ModelCodeActionParameterValue,
  container: LazyContainer
) extends ModelCodeActionParameterMapping

object ModelJavaActionParameterMapping {
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelJavaActionParameterMapping =
    // These keys must match the ModelProperty names on the fields.
    new ModelJavaActionParameterMapping(
      id,
      data.apply[String]("Parameter"),
      data.apply[ModelCodeActionParameterValue]("Value"),
      container
    )
}
