/*
 * Builds a grid control-bar button for selecting all entries from stored model data, carrying the
 * selection type to use.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelGridSelectAllButton {
  def apply(id : UUID, container : LazyContainer, data : ModelData) =
    new ModelGridSelectAllButton(id,
                                 data("SelectionType"),
                                 container)
}
case class ModelGridSelectAllButton(id: UUID,
                                    @ModelProperty(name = "SelectionType") selectionType: ModelSelectionType,
                                    container: LazyContainer) extends ModelGridControlBarButton
