/*
 * Rebuilds a header drop zone from stored model data, reading its top margin and optional widget
 * by key and passing id and container through unchanged.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelHeader {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHeader = {
    // These keys must match the @ModelProperty names on the case class fields, so rename both
    // together.
    new ModelHeader(id, data[Double]("TopMargin"), data[Option[ModelWidget]]("Widget"), container)
  }
}
case class ModelHeader(id: UUID,
                       @ModelProperty(name = "TopMargin") topMargin: Double,
                       @ModelProperty(name = "Widget") override val widget: Option[ModelWidget],
                       container: LazyContainer) extends ModelDropZone
