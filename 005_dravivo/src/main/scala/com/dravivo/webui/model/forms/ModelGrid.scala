/*
 * Declares the read-only settings a grid widget adds to ModelListenTargetWidget.
 */
package com.dravivo.webui.model.forms

trait ModelGrid extends ModelListenTargetWidget {

  def isControlBarVisible: Boolean
  def selectionMode: ModelGridSelectionMode
  def selectFirst: Boolean
  def defaultButtonTrigger: ModelClickTypeType
  def refreshTime: Int
  def controlBar: ModelGridControlBar

}
