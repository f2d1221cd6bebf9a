/*
 * Describes a data grid's configuration: its columns, row count, selection behaviour, control bar,
 * refresh time, entity, name and tab index. Each field carries a ModelProperty name. The
 * companion's apply builds an instance from ModelData by reading each of those names as its
 * field's type, and passes the id and container through unchanged.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelDataGrid(id: UUID,

                         @ModelProperty(name = "Columns", elementType = classOf[ModelGridColumn])
                         columns: IndexedSeq[ModelGridColumn],

                         @ModelProperty(name = "NumberOfRows")
                         numberOfRows: Int,

                         @ModelProperty(name = "ShowEmptyRows")
                         showEmptyRows: Boolean,

                         @ModelProperty(name = "TooltipForm")
                         tooltipPage: Option[String],

                         @ModelProperty(name = "IsControlBarVisible")
                         isControlBarVisible: Boolean,

                         @ModelProperty(name = "SelectionMode")
                         selectionMode: ModelGridSelectionMode,

                         @ModelProperty(name = "SelectFirst")
                         selectFirst: Boolean,

                         @ModelProperty(name = "DefaultButtonTrigger")
                         defaultButtonTrigger: ModelClickTypeType,

                         @ModelProperty(name = "RefreshTime")
                         refreshTime: Int,

                         @ModelProperty(name = "ControlBar")
                         controlBar: ModelGridControlBar,

                         @ModelProperty(name = "Entity")
                         entity: String,

                         @ModelProperty(name = "Name")
                         name: String,

                         @ModelProperty(name = "TabIndex")
                         tabIndex: Int,

                         container: LazyContainer)
  extends ModelColumnGrid

object ModelDataGrid {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataGrid =
    // Arguments follow the constructor's parameter order, and each key string repeats its field's
    // annotation name, so renaming a property means changing both places.
    ModelDataGrid(
      id,
      data[IndexedSeq[ModelGridColumn]]("Columns"),
      data[Int]("NumberOfRows"),
      data[Boolean]("ShowEmptyRows"),
      data[Option[String]]("TooltipForm"),
      data[Boolean]("IsControlBarVisible"),
      data[ModelGridSelectionMode]("SelectionMode"),
      data[Boolean]("SelectFirst"),
      data[ModelClickTypeType]("DefaultButtonTrigger"),
      data[Int]("RefreshTime"),
      data[ModelGridControlBar]("ControlBar"),
      data[String]("Entity"),
      data[String]("Name"),
      data[Int]("TabIndex"),
      container)
}
