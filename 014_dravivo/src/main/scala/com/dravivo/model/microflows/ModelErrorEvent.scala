/*
 * Builds an error-event microflow object from a model record, keeping only its identifier and
 * lazily loaded container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ LazyContainer, ModelData }

object ModelErrorEvent {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelErrorEvent(id, container)
}

case class ModelErrorEvent(id: UUID, container: LazyContainer) extends ModelMicroflowObject
