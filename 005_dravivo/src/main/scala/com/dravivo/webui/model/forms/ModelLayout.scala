/*
 * Represents a layout element with a name and a qualified name, built from stored model data.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

object ModelLayout
{
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelLayout =
		// Reads only the Name and QualifiedName entries from the data.
		ModelLayout(id, data("Name"), data("QualifiedName"), container)
}

case class ModelLayout(id: UUID,
					   @ModelProperty(name = "Name") name: String,
					   @ModelProperty(name = "QualifiedName") qualifiedName: String,
					   container: LazyContainer) extends ModelFormBase
