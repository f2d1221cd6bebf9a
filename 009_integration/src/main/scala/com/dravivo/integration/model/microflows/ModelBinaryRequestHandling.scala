/*
 * A request handling model element holding only an Expression string. apply reads it from
 * ModelData under the same key as its @ModelProperty, and keeps the id and container as given.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.integration.model.rest.ModelRequestHandling

case class ModelBinaryRequestHandling(id: UUID,
                                      @ModelProperty(name = "Expression") expression: String,
                                      container: LazyContainer) extends ModelRequestHandling

object ModelBinaryRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelBinaryRequestHandling = new ModelBinaryRequestHandling(id,
    data[String]("Expression"), container)
}
