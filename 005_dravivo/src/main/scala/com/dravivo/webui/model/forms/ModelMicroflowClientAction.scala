/*
 * Builds a client action that holds microflow settings, read from stored model data under the
 * MicroflowSettings key.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

object ModelMicroflowClientAction
{
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowClientAction = 
		// Only the MicroflowSettings entry is read, so any other keys in the data are ignored.
		ModelMicroflowClientAction(id, data("MicroflowSettings"), container)
}

/**
 * Client action backed by microflow settings.
 */
case class ModelMicroflowClientAction(id: UUID,
									  @ModelProperty(name="MicroflowSettings") microflowSettings: ModelMicroflowSettings, 
									  container: LazyContainer) extends ModelClientAction
