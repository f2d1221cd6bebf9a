/*
 * Models a client action that cancels changes; the companion's apply reads its ClosePage flag from
 * ModelData under the key matching its @ModelProperty name.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

case class ModelCancelChangesClientAction(
  id: UUID,
  @ModelProperty(name = "ClosePage")
  closePage: Boolean,
  container: LazyContainer
) extends ModelClientAction

object ModelCancelChangesClientAction {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCancelChangesClientAction = {
    ModelCancelChangesClientAction(
      id = id,
      closePage = data[Boolean]("ClosePage"),
      container = container
    )
  }

}
