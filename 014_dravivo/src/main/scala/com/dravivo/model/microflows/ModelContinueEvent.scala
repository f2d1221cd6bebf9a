/*
 * Defines a continue-event microflow node and a factory that builds it from its id and its lazily
 * loaded container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelContinueEvent {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelContinueEvent(id, container)
}

case class ModelContinueEvent(id: UUID, container: LazyContainer)
  extends ModelMicroflowObject
