package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

/**
 * The factory keeps the same (id, container, data) shape as the other element factories, even
 * though data is ignored.
 */
object ModelReadSource {
  // The model data carries no properties for this element
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelReadSource = {
    new ModelReadSource(
      id,
      container
    )
  }
}

case class ModelReadSource(id: UUID, container: LazyContainer) extends ModelReadMode
