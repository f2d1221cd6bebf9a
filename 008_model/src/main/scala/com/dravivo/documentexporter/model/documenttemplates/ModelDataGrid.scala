/*
 * Describes a data grid in a document template: its column list, integer column weights, cell
 * spacing and padding, style, sort bar, and microflow, entity path and name strings, alongside its
 * UUID and lazy container. It is a ModelGrid that also mixes in ModelDataGridExtension. The
 * companion apply turns stored ModelData into an instance.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataGrid(
                         id: UUID,
                         @ModelProperty(name = "Columns", elementType = classOf[ModelDataGridColumn])
                         columns: IndexedSeq[ModelDataGridColumn],
                         @ModelProperty(name = "Weights", elementType = classOf[Int])
                         weights: IndexedSeq[Int],
                         @ModelProperty(name = "CellSpacing")
                         cellSpacing: Int,
                         @ModelProperty(name = "CellPadding")
                         cellPadding: Int,
                         @ModelProperty(name = "Style")
                         style: ModelStyle,
                         @ModelProperty(name = "DbSortBar")
                         sortBar: ModelGridSortBar,
                         @ModelProperty(name = "Microflow")
                         microflow: String,
                         @ModelProperty(name = "EntityPath")
                         entityPath: String,
                         @ModelProperty(name = "Name")
                         name: String,
                         container: LazyContainer) extends ModelGrid with ModelDataGridExtension

object ModelDataGrid {

  /**
   * Passes nine values from data positionally in field order, each read under its annotation key
   * (sortBar comes from "DbSortBar"), while id and container come from the caller unchanged.
   * Adding a field means updating both the annotation and this list.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataGrid = {
    new ModelDataGrid(
      id,
      data[IndexedSeq[ModelDataGridColumn]]("Columns"),
      data[IndexedSeq[Int]]("Weights"),
      data[Int]("CellSpacing"),
      data[Int]("CellPadding"),
      data[ModelStyle]("Style"),
      data[ModelGridSortBar]("DbSortBar"),
      data[String]("Microflow"),
      data[String]("EntityPath"),
      data[String]("Name"),
      container)
  }

}
