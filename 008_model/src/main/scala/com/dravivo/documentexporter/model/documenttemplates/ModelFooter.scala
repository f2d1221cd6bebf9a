/*
 * Builds a footer drop zone from stored model data, holding a bottom margin and an optional widget
 * read under the keys its property annotations name.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelFooter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFooter = ModelFooter(
    id = id,
    bottomMargin = data[Double]("BottomMargin"),
    widget = data[Option[ModelWidget]]("Widget"),
    container = container
  )
}

case class ModelFooter(id: UUID,
                       @ModelProperty(name = "BottomMargin") bottomMargin: Double,
                       @ModelProperty(name = "Widget") override val widget: Option[ModelWidget],
                       container: LazyContainer)
  extends ModelDropZone
