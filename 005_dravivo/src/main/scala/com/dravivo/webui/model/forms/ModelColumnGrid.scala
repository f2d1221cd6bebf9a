/*
 * Grid contract adding columns, row count, empty-row display and an optional tooltip page.
 */
package com.dravivo.webui.model.forms

trait ModelColumnGrid extends ModelGrid {
  def columns: IndexedSeq[ModelGridColumn]
  def numberOfRows: Int
  def showEmptyRows: Boolean
  def tooltipPage: Option[String]
}
