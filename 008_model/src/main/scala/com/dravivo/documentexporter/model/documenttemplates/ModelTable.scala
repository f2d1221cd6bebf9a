/*
 * Models a table widget as an immutable case class whose stored fields carry ModelProperty names,
 * and the companion's apply rebuilds it from ModelData by reading each name with its type. The
 * columnWeights field fills ModelTableExtension's abstract member, so the weights are also offered
 * as a boxed Java list.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelTable(id: UUID,
                      @ModelProperty(name = "Rows", elementType = classOf[ModelTableRow])
                      rows: IndexedSeq[ModelTableRow],
                      @ModelProperty(name = "ColumnWeights", elementType = classOf[Int])
                      columnWeights: IndexedSeq[Int],
                      @ModelProperty(name = "CellSpacing")
                      cellSpacing: Int,
                      @ModelProperty(name = "CellPadding")
                      cellPadding: Int,
                      @ModelProperty(name = "Style")
                      style: ModelStyle,
                      @ModelProperty(name = "Name")
                      name: String,
                      container: LazyContainer)
  extends ModelWidget
    with ModelTableExtension

object ModelTable {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTable =
    // Arguments are positional, so they must follow the constructor's field order, and each key
    // string must match that field's ModelProperty name.
    ModelTable(id,
      data[IndexedSeq[ModelTableRow]]("Rows"),
      data[IndexedSeq[Int]]("ColumnWeights"),
      data[Int]("CellSpacing"),
      data[Int]("CellPadding"),
      data[ModelStyle]("Style"),
      data[String]("Name"),
      container)

}
