package com.dravivo.documentexporter.model.documenttemplates

/**
 * Grid settings shared by concrete grid widgets; sorting is held in the separate sortBar element.
 */
trait ModelGrid extends ModelEntityWidget {
  /**
    * The spacing between the cells.
    */
  def cellSpacing: Int
  /**
    * The padding of the cells.
    */
  def cellPadding: Int
  /**
    * The style of this grid.
    */
  def style: ModelStyle
  /**
    * The sort menu above the grid.
    */
  def sortBar: ModelGridSortBar
  /**
    * The microflow to perform.
    */
  def microflow: String
}
