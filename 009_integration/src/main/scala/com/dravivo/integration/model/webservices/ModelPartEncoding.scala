/*
 * Holds a part's name and XSD type strings beside its id and container, with a factory that fills
 * them from model data.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelPartEncoding(
  id: UUID,
  @ModelProperty(name = "PartName") partName: String,
  @ModelProperty(name = "PartXsdType") partXsdType: String,
  container: LazyContainer
) extends ModelElement

object ModelPartEncoding
{
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPartEncoding =
    ModelPartEncoding(
      id,
      data[String]("PartName"),
      data[String]("PartXsdType"),
      container
    )
}
