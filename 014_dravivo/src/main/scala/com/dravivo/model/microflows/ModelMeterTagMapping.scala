/*
 * Holds one key-value tag pair for a meter action, read from ModelData under the Key and Value
 * names its annotations give.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelMeterTagMapping(
    id: UUID,
    @ModelProperty(name = "Key") key: String,
    @ModelProperty(name = "Value") value: String,
    container: LazyContainer
) extends ModelElement

object ModelMeterTagMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMeterTagMapping =
    ModelMeterTagMapping(
      id,
      data[String]("Key"),
      data[String]("Value"),
      container
    )
}
