/*
 * Builds a grid sort entry, holding an attribute path and a sort direction, from stored model data
 * keyed by property name.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

object ModelGridSortItem
{
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGridSortItem =
		// The SortOrder entry fills the field named sortDirection, matching its annotation.
		ModelGridSortItem(id, data("AttributePath"), data("SortOrder"), container)
}

case class ModelGridSortItem(id: UUID,
							 	@ModelProperty(name = "AttributePath") attributePath: String,
							 	@ModelProperty(name = "SortOrder") sortDirection: ModelSortDirection,
							 	container: LazyContainer) extends ModelElement
