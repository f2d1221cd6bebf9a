/*
 * Models a data grid's add button, holding its page settings and the container it belongs to.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelDataGridAddButton(id: UUID, @ModelProperty(name = "FormSettings") pageSettings: ModelPageSettings, container: LazyContainer)
    extends ModelGridControlBarButton

object ModelDataGridAddButton {
  /**
   * Fills pageSettings from the FormSettings key, the name its annotation gives that field.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataGridAddButton = {
    ModelDataGridAddButton(id, data[ModelPageSettings]("FormSettings"), container)
  }
}
