/*
 * Describes a published OData microflow as a model element, pairing a case class whose fields
 * carry @ModelProperty names with a factory that fills them from ModelData.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelPublishedODataMicroflow(id: UUID,
                              @ModelProperty(name = "ExposedName")
                              exposedName: String,
                              @ModelProperty(name = "Microflow")
                              microflow: String,
                              @ModelProperty(name = "Parameters", elementType = classOf[ModelPublishedODataMicroflowParameter])
                              parameters: IndexedSeq[ModelPublishedODataMicroflowParameter],
                              container: LazyContainer) extends ModelElement

object ModelPublishedODataMicroflow {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataMicroflow = {
    ModelPublishedODataMicroflow(
      id,
      data[String]("ExposedName"),
      data[String]("Microflow"),
      data[IndexedSeq[ModelPublishedODataMicroflowParameter]]("Parameters"),
      container)
  }
}
