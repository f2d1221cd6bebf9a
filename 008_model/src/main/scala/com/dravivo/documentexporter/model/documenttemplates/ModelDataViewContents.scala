/*
 * Represents the drop zone inside a data view, which holds at most one child widget, read from
 * model data under the "Widget" key.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{ModelData, LazyContainer, ModelProperty}

case class ModelDataViewContents(id: UUID,
                                 @ModelProperty(name = "Widget") widget: Option[ModelWidget],
                                 container: LazyContainer)
    extends ModelDropZone

object ModelDataViewContents {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataViewContents = {
    // Reading the value as an Option lets an empty drop zone be held as None instead of needing a
    // widget.
    ModelDataViewContents(id, data[Option[ModelWidget]]("Widget"), container)
  }
}
