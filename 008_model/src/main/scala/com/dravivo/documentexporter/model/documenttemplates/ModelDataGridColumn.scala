/*
 * Models one data-grid column: its caption, header style, odd-row cell, optional even-row cell,
 * formatting and attribute path, all read from stored model data by the companion factory.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage.{
  ModelElement,
  ModelData,
  LazyContainer,
  ModelProperty
}

import com.dravivo.model.texts.ModelText
import com.dravivo.webui.model.forms.ModelFormattingInfo
import java.util.UUID

object ModelDataGridColumn {
  /**
   * EvenRowsCell is read as an Option, and ModelDataGridExtension turns striping on only when the
   * first column's value is defined.
   */
  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ): ModelDataGridColumn = new ModelDataGridColumn(
    id,
    data[ModelText]("Caption"),
    data[ModelStyle]("HeaderStyle"),
    data[ModelDataGridCell]("OddRowsCell"),
    data[Option[ModelDataGridCell]]("EvenRowsCell"),
    data[ModelFormattingInfo]("FormattingInfo"),
    data[String]("AttributePath"),
    container
  )
}

/**
 * The style field holds the header style and is stored under the HeaderStyle key.
 */
case class ModelDataGridColumn(
    id: UUID,
    @ModelProperty(name = "Caption") caption: ModelText,
    @ModelProperty(name = "HeaderStyle") style: ModelStyle,
    @ModelProperty(name = "OddRowsCell") oddRowsCell: ModelDataGridCell,
    @ModelProperty(name = "EvenRowsCell") evenRowsCell: Option[ModelDataGridCell],
    @ModelProperty(name = "FormattingInfo") formattingInfo: ModelFormattingInfo,
    @ModelProperty(name = "AttributePath") attributePath: String,
    override val container: LazyContainer
) extends ModelElement
