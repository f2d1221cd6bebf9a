/*
 * Turns a stored ModelData record into a ModelTemplateGrid by reading each field under a fixed
 * string key. The case class marks each field with a ModelProperty name that matches those keys,
 * and the lazy container is passed through unchanged.
 */
package com.dravivo.webui.model.forms

import java.util.UUID
import com.dravivo.modelstorage._

object ModelTemplateGrid {
	// Builds a template grid from stored model data
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTemplateGrid =
		// Arguments are positional, so each lookup must stay in the order of the case class
		// fields. If a key is renamed in only one place, the field no longer matches its
		// annotation.
		new ModelTemplateGrid(
			id,
			data[Int]("NumberOfRows"),
			data[Int]("NumberOfColumns"),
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

case class ModelTemplateGrid(
	id: UUID, 
	@ModelProperty(name = "NumberOfRows") numberOfRows: Int,
	@ModelProperty(name = "NumberOfColumns") numberOfColumns: Int,
	@ModelProperty(name = "IsControlBarVisible") isControlBarVisible: Boolean,
	@ModelProperty(name = "SelectionMode") selectionMode: ModelGridSelectionMode,
	@ModelProperty(name = "SelectFirst") selectFirst: Boolean,
	@ModelProperty(name = "DefaultButtonTrigger") defaultButtonTrigger: ModelClickTypeType,
	@ModelProperty(name = "RefreshTime") refreshTime: Int,
	@ModelProperty(name = "ControlBar") controlBar: ModelGridControlBar,
	@ModelProperty(name = "Entity") entity: String,
	@ModelProperty(name = "Name") name: String,
	@ModelProperty(name = "TabIndex") tabIndex: Int,
	container: LazyContainer) 
	extends ModelGrid
