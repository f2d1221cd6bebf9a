package com.dravivo.webui.modelextensions

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.webui.model.forms.{ModelAggregateFunction, ModelColumnGrid, ModelGrid, ModelGridActionButton, ModelGridSelectionMode, ModelMicroflowClientAction}

import scala.collection.immutable.ListMap

object ModelGridExtensions {

  implicit class ModelGridExtension(grid: ModelGrid) {
    def isMultiSelect: Boolean =
      grid.selectionMode == ModelGridSelectionMode.MULTI || grid.selectionMode == ModelGridSelectionMode.SIMPLEMULTI

    /** True when a control bar button of the grid calls this microflow and expects the selection as a list. */
    def doesExpectListArgument(actionName: String): Boolean = grid.controlBar.items.exists {
      case ModelGridActionButton(_, ModelMicroflowClientAction(_, settings, _), _) =>
        settings.microflow.contains(actionName) && settings.expectListArgument
      case _ => false
    }
  }

  implicit class ModelColumnGridExtension(grid: ModelColumnGrid) {
    /** Column attribute paths with their aggregate, in column order; columns without one are left out. */
    def columnNamesWithAggregates: Map[String, AggregateFunction] = ListMap(grid.columns.flatMap { column =>
      (column.aggregateFunction match {
        case ModelAggregateFunction.SUM => Some(AggregateFunction.Sum)
        case ModelAggregateFunction.AVERAGE => Some(AggregateFunction.Average)
        case ModelAggregateFunction.MINIMUM => Some(AggregateFunction.Minimum)
        case ModelAggregateFunction.MAXIMUM => Some(AggregateFunction.Maximum)
        case ModelAggregateFunction.COUNT => Some(AggregateFunction.Count)
        case _ => None
      }).map(column.attributePath -> _)
    }: _*)
  }
}
