/*
 * Defines a client action model element that carries only its id and container.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelSyncClientAction {
  /**
   * The stored data is ignored because the action has no properties.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelSyncClientAction(id, container)
}
case class ModelSyncClientAction(id: UUID, container: LazyContainer) extends ModelClientAction
