/*
 * Holds one nanoflow parameter value as plain text, read from stored model data under the key
 * Value; nothing here evaluates it.
 */
package com.dravivo.model.nanoflows

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelNanoflowParameterValue(
    id: UUID,
    @ModelProperty(name = "Value") value: String,
    container: LazyContainer)
  extends ModelElement

object ModelNanoflowParameterValue {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNanoflowParameterValue = ModelNanoflowParameterValue(id,
    data[String]("Value"),
    container)
}
