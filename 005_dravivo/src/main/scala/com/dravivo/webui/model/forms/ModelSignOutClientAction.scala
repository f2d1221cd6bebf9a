/*
 * Models a sign-out client action that holds only its id and container.
 */
package com.dravivo.webui.model.forms

import java.{util => ju}

import com.dravivo.modelstorage.{LazyContainer, ModelData}

case class ModelSignOutClientAction(id: ju.UUID, container: LazyContainer) extends ModelClientAction

object ModelSignOutClientAction {

  /**
   * Accepts data but never reads it, matching the shared (id, container, data) factory signature.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelSignOutClientAction = {
    ModelSignOutClientAction(
      id = id,
      container = container)
  }

}
