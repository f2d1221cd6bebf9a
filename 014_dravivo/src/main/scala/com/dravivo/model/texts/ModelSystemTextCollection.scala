/*
 * Project document holding a list of keyed system texts; the companion factory reads them under
 * SystemTexts, which the loader gives as an empty vector when absent.
 */
package com.dravivo.model.texts

import java.util.UUID

import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelSystemTextCollection(
    id: UUID,
    @ModelProperty(name = "SystemTexts", elementType = classOf[ModelSystemText]) systemTexts: IndexedSeq[ModelSystemText],
    container: LazyContainer)
  extends ModelProjectDocument

object ModelSystemTextCollection {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSystemTextCollection = ModelSystemTextCollection(id,
    data[IndexedSeq[ModelSystemText]]("SystemTexts"),
    container)
}
