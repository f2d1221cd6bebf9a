/*
 * Models a client action to close a page, with no properties; the companion's apply takes
 * ModelData like the other actions but ignores it.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

case class ModelClosePageClientAction(
  id: UUID,
                                      container: LazyContainer
) extends ModelClientAction

object ModelClosePageClientAction {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelClosePageClientAction = {
    ModelClosePageClientAction(id, container)
  }

}
