/*
 * A request handling model element listing form data parts. The @ModelProperty gives Parts the
 * element type ModelFormDataPart, and apply reads the list from ModelData as an IndexedSeq under
 * that same key.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.integration.model.rest.ModelRequestHandling

case class ModelFormDataRequestHandling(id: UUID,
                                        @ModelProperty(name = "Parts", elementType = classOf[ModelFormDataPart]) parts: IndexedSeq[ModelFormDataPart],
                                        container: LazyContainer) extends ModelRequestHandling

object ModelFormDataRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFormDataRequestHandling = new ModelFormDataRequestHandling(id,
    data[IndexedSeq[ModelFormDataPart]]("Parts"), container)
}
