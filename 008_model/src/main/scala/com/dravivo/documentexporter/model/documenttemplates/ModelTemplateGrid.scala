/*
 * Builds a template grid model from stored model data: the companion apply reads each setting by
 * property name and passes it, with the given id and container, to the case class, whose
 * @ModelProperty annotations carry the same names.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage._

object ModelTemplateGrid {

  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ): ModelTemplateGrid =
    new ModelTemplateGrid(
      id = id,
      container = container,
      numberOfColumns = data[Int]("NumberOfColumns"),
      oddRowsContents = data[ModelTemplateGridContents]("OddRowsDropZone"),
      evenRowsContents =
        data[Option[ModelTemplateGridContents]]("EvenRowsDropZone"),
      cellSpacing = data[Int]("CellSpacing"),
      cellPadding = data[Int]("CellPadding"),
      style = data[ModelStyle]("Style"),
      sortBar = data[ModelGridSortBar]("DbSortBar"),
      microflow = data[String]("Microflow"),
      entityPath = data[String]("EntityPath"),
      name = data[String]("Name")
    )
}
case class ModelTemplateGrid(
    id: UUID,
    @ModelProperty(name = "NumberOfColumns") numberOfColumns: Int,
    @ModelProperty(name = "OddRowsDropZone")
    oddRowsContents: ModelTemplateGridContents,
    @ModelProperty(name = "EvenRowsDropZone")
    evenRowsContents: Option[ModelTemplateGridContents],
    @ModelProperty(name = "CellSpacing") cellSpacing: Int,
    @ModelProperty(name = "CellPadding") cellPadding: Int,
    @ModelProperty(name = "Style") style: ModelStyle,
    @ModelProperty(name = "DbSortBar") sortBar: ModelGridSortBar,
    @ModelProperty(name = "Microflow") microflow: String,
    @ModelProperty(name = "EntityPath") entityPath: String,
    @ModelProperty(name = "Name") name: String,
    container: LazyContainer
) extends ModelGrid {}
