/*
 * Models one table cell with its column and row span, a part-of-span flag, a style and an optional
 * widget, and the companion's apply rebuilds it from ModelData the same way as the table.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelTableCell(id: UUID,
                          @ModelProperty(name = "ColSpan")
                          colSpan: Int,
                          @ModelProperty(name = "RowSpan")
                          rowSpan: Int,
                          @ModelProperty(name = "IsPartOfSpan")
                          isPartOfSpan: Boolean,
                          @ModelProperty(name = "Style")
                          style: ModelStyle,
                          @ModelProperty(name = "Widget")
                          widget: Option[ModelWidget],
                          container: LazyContainer)
  extends ModelDropZone

object ModelTableCell {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTableCell =
    // The widget is read as an Option, so a cell with no widget holds None; each key must match
    // the ModelProperty name on its field.
    ModelTableCell(id,
      data[Int]("ColSpan"),
      data[Int]("RowSpan"),
      data[Boolean]("IsPartOfSpan"),
      data[ModelStyle]("Style"),
      data[Option[ModelWidget]]("Widget"),
      container)

}
