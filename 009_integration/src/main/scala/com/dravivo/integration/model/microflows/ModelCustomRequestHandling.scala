/*
 * A request handling model element holding a string template. apply reads it from ModelData under
 * Template, the same key its @ModelProperty names, and keeps the id and container as given.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.integration.model.rest.ModelRequestHandling
import com.dravivo.model.microflows.ModelStringTemplate

case class ModelCustomRequestHandling(id: UUID,
                                      @ModelProperty(name = "Template") template: ModelStringTemplate,
                                      container: LazyContainer) extends ModelRequestHandling

object ModelCustomRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCustomRequestHandling = new ModelCustomRequestHandling(id,
    data[ModelStringTemplate]("Template"), container)
}
