/*
 * Rebuilds one message part element of the model from its id, its container and a ModelData
 * record, reading each string property under the same key that its ModelProperty annotation
 * declares.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage._

object ModelRpcMessagePartElement {
  /**
   * Each key read here must stay equal to the annotation name on the matching field, so a rename
   * has to touch both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRpcMessagePartElement =
    new ModelRpcMessagePartElement(
      id,
      data[String]("PartName"),
      data[String]("TypeName"),
      data[String]("ElementName"),
      container
    )
}

case class ModelRpcMessagePartElement(
  id:            UUID,
  @ModelProperty(name = "PartName")    partName:    String,
  @ModelProperty(name = "TypeName")    typeName:    String,
  @ModelProperty(name = "ElementName") elementName: String,
  container: LazyContainer) extends ModelElement
