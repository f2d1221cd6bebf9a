/*
 * Holds a published OData contract as a model element: its service feed, metadata text and OpenAPI
 * text. The companion apply rebuilds it from stored property data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelPublishedODataContract(id: UUID,
                                       @ModelProperty(name = "ServiceFeed") serviceFeed: ModelServiceFeed,
                                       @ModelProperty(name = "Metadata") metadata: String,
                                       @ModelProperty(name = "OpenApi") openApi: String,
                                       container: LazyContainer) extends ModelElement

object ModelPublishedODataContract {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataContract = {
    new ModelPublishedODataContract(id,
      data("ServiceFeed"),
      data("Metadata"),
      data("OpenApi"),
      container)
  }
}
