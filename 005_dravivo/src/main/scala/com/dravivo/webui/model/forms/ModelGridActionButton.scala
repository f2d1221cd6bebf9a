/*
 * Describes a grid control-bar button bound to a client action, built from stored model data.
 */
package com.dravivo.webui.model.forms

import java.util.UUID
import com.dravivo.modelstorage._

case class ModelGridActionButton (id: UUID,
  @ModelProperty(name = "Action") action: ModelClientAction,
  container: LazyContainer) extends ModelGridControlBarButton {
}

object ModelGridActionButton {

  /**
   * Reads the action under the key "Action", the same name as the field's ModelProperty
   * annotation.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelGridActionButton (id,
      data[ModelClientAction]("Action"),
      container)
  }
}
