/*
 * Wraps one Value string and its container as a model element. apply reads that string from
 * ModelData under the key Value, the name its annotation also carries.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._
import java.util.UUID

case class ModelValueTemplate(
  id: UUID,
  @ModelProperty(name = "Value") value: String,
  container: LazyContainer)
  extends ModelElement

object ModelValueTemplate {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelValueTemplate = new ModelValueTemplate(
    id,
    value = data[String]("Value"),
    container = container)
}
