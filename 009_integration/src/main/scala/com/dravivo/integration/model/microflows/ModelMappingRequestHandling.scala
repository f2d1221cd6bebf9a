/*
 * A request handling that builds the request from a mapping, the variable passed to that mapping
 * and a content type. The companion fills it from ModelData under the keys the annotations name.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.integration.model.rest.ModelRequestHandling

case class ModelMappingRequestHandling(id: UUID,
                                       @ModelProperty(name = "Mapping") mapping: String,
                                       @ModelProperty(name = "MappingArgumentVariableName") mappingArgumentVariableName: String,
                                       @ModelProperty(name = "ContentType") contentType: ModelContentType,
                                       container: LazyContainer) extends ModelRequestHandling

object ModelMappingRequestHandling {
  /**
   * Reads the three keys in constructor order and passes the id and container through as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMappingRequestHandling = new ModelMappingRequestHandling(id,
    data[String]("Mapping"), data[String]("MappingArgumentVariableName"), data[ModelContentType]("ContentType"), container)
}
