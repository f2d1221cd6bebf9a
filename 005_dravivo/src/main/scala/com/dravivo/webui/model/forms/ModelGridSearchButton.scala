/*
 * Builds a grid control-bar search button from stored model data.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelGridSearchButton {
  /**
   * The data argument is ignored; only the id and container are kept.
   */
  def apply(id : UUID, container : LazyContainer, data : ModelData) =
    new ModelGridSearchButton(id, container)
}
case class ModelGridSearchButton(id: UUID,
                                 container: LazyContainer) extends ModelGridControlBarButton
