/*
 * Describes one column of a grid in a stored form model. The companion factory builds it by
 * reading each field out of ModelData under the key that the field's @ModelProperty annotation
 * names.
 */
package com.dravivo
package webui.model.forms

import java.util.UUID

import modelstorage._

import model.texts.ModelText

object ModelGridColumn {
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGridColumn =
		// The constructor call is positional, so the arguments must follow the order of the case
		// class parameters. Each key passed to data must match the annotation name on the same
		// field.
		ModelGridColumn(
			id,
			data[ModelText]       ("Caption"),
			data[String]          ("AttributePath"),
			data[String]          ("ColumnKindString"),
			data[ModelFormattingInfo] ("FormattingInfo"),
			data[Boolean]         ("ShowTooltip"),
			data[ModelText]       ("AggregateCaption"),
			data[ModelAggregateFunction]  ("AggregateFunction"),
			data[Boolean]         ("Editable"),
			container
		)
}
/**
 * The id and container fields have no annotation, so they come from the factory's arguments and
 * not from data.
 */
case class ModelGridColumn(
		id     : UUID,
		@ModelProperty(name = "Caption"         ) caption           : ModelText,
		@ModelProperty(name = "AttributePath"   ) attributePath     : String,
		@ModelProperty(name = "ColumnKindString") columnKindString  : String,
		@ModelProperty(name = "FormattingInfo"  ) formattingInfo    : ModelFormattingInfo,
		@ModelProperty(name = "ShowTooltip"     ) showTooltip       : Boolean,
		@ModelProperty(name = "AggregateCaption") aggregateCaption  : ModelText,
		@ModelProperty(name = "AggregateFunction") aggregateFunction: ModelAggregateFunction,
		@ModelProperty(name = "Editable"        ) editable          : Boolean,
		container:LazyContainer
) extends ModelElement
