/*
 * Start event of a microflow, carrying only an id and its container.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

case class ModelStartEvent(id: UUID, container: LazyContainer) extends ModelMicroflowObject

object ModelStartEvent {
  /**
   * Ignores data, since the start event reads no stored properties.
   */
  def apply(id: UUID, container:LazyContainer, data: ModelData): ModelStartEvent = {
    ModelStartEvent(id, container)
  }
}
