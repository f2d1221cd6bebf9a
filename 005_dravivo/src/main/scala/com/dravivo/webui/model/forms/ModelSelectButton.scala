/*
 * Models a grid control-bar select button that holds only its id and container.
 */
package com.dravivo.webui.model.forms

import java.{util => ju}

import com.dravivo.modelstorage.{LazyContainer, ModelData}

case class ModelSelectButton(id: ju.UUID, container: LazyContainer) extends ModelGridControlBarButton

object ModelSelectButton {
  /**
   * Ignores data because the button has no stored properties; this keeps the three-argument
   * factory shape the other model types use.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelSelectButton = ModelSelectButton(id, container)
}
