/*
 * Defines a grid control-bar remove button that is built from a storage id and a lazy container,
 * and carries only those two values.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{LazyContainer, ModelData}
import java.util.UUID

object ModelDataGridRemoveButton {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataGridRemoveButton = new ModelDataGridRemoveButton(
    id = id,

    container = container
  )
}

case class ModelDataGridRemoveButton(id: UUID,
  container: LazyContainer) extends ModelGridControlBarButton
