/*
 * Holds Xml and Json text with its container as a model element. apply fills both strings from
 * ModelData under the keys named in the field annotations.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._
import java.util.UUID

case class ModelServiceFeed(
  id: UUID,
  @ModelProperty(name = "Xml") xml: String,
  @ModelProperty(name = "Json") json: String,
  container: LazyContainer)
  extends ModelElement

object ModelServiceFeed {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelServiceFeed = new ModelServiceFeed(
    id,
    xml = data[String]("Xml"),
    json = data[String]("Json"),
    container = container)
}
