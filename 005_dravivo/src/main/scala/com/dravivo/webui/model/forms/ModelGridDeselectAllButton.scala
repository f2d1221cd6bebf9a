/*
 * Grid button that holds only an id and a container; its factory reads nothing from data.
 */
package com.dravivo
package webui.model.forms

import java.util.UUID

import modelstorage._

object ModelGridDeselectAllButton {
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGridDeselectAllButton =
		ModelGridDeselectAllButton(
			id, container
		)
}
case class ModelGridDeselectAllButton(
		id               : UUID,
		container:LazyContainer
) extends ModelGridControlBarButton
