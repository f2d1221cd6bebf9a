/*
 * Builds a static text label from model data, reading its caption as a ModelText and its style as
 * a ModelStyle rather than as plain strings, alongside a plain string name.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.texts.ModelText

object ModelStaticLabel {
	def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelStaticLabel(
		id,
		data[ModelText]("Caption"),
		data[ModelStyle]("Style"),
		data[String]("Name"),
		container
	)
}

case class ModelStaticLabel(id: UUID, @ModelProperty(name = "Caption") caption: ModelText,
	@ModelProperty(name = "Style") style: ModelStyle, @ModelProperty(name = "Name") name: String,
	container: LazyContainer) extends ModelWidget
