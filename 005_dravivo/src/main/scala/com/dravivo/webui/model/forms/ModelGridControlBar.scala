/*
 * Builds a grid's control bar from stored model data, made of an optional default button and an
 * ordered sequence of bar items.
 */
package com.dravivo
package webui.model.forms

import java.util.UUID

import modelstorage._

object ModelGridControlBar {
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGridControlBar =
		ModelGridControlBar(
			id,
			data[Option[ModelControlBarItem]]("DefaultButtonPointer"),
			data[IndexedSeq[ModelControlBarItem]]("NewButtons"),
			container
		)
}
/**
 * The items field is stored under the key NewButtons, so the annotation name, not the field name,
 * has to match the factory's key.
 */
case class ModelGridControlBar(
		id               : UUID,
		@ModelProperty( name = "DefaultButtonPointer", isPointer = true                 ) defaultButton: Option[ModelControlBarItem],
		@ModelProperty( name = "NewButtons", elementType = classOf[ModelControlBarItem] ) items        : IndexedSeq[ModelControlBarItem],
		container:LazyContainer
) extends ModelControlBar
