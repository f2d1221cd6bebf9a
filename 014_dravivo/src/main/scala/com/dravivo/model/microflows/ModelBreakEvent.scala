/*
 * Represents a microflow break event that holds only its id and lazy container, and is built by a
 * factory from storage arguments.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelBreakEvent {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelBreakEvent = {
    ModelBreakEvent(
      id,
      container)
  }
}

case class ModelBreakEvent(
  id: UUID,
  container: LazyContainer)
  extends ModelMicroflowObject
