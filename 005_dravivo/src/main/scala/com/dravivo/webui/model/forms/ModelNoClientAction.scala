/*
 * Builds a client action that holds only its id and container; the factory accepts ModelData but
 * reads nothing from it.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelNoClientAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelNoClientAction(
    id = id,
    container = container
  )
}

case class ModelNoClientAction(id: UUID, container: LazyContainer) extends ModelClientAction
