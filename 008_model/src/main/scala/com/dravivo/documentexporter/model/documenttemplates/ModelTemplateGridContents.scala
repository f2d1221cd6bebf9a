/*
 * Models a grid cell that works as a drop zone holding at most one widget. It can be built
 * directly or from stored model data.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelTemplateGridContents(id: UUID,
                                     @ModelProperty(name = "Widget") widget: Option[ModelWidget],
                                     container: LazyContainer)
    extends ModelDropZone
object ModelTemplateGridContents {
  /**
   * Builds the cell from storage by reading the "Widget" key, the name on the field's annotation,
   * as an optional widget.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTemplateGridContents =
    ModelTemplateGridContents(id,
                              data.apply[Option[ModelWidget]]("Widget"),
                              container)
}
