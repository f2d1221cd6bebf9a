/*
 * Holds one entity's offline setting, its sync mode and an optional constraint, and builds it from
 * ModelData by the annotation names.
 */
package com.dravivo.webui.model.navigation
import java.util.UUID

import com.dravivo.modelstorage.{ModelProperty, LazyContainer, ModelElement, ModelData}

case class ModelOfflineEntityConfig(
	id: UUID,
	@ModelProperty(name = "Entity") entity: String,
	@ModelProperty(name = "SyncMode") syncMode: ModelOfflineEntitySyncMode,
	@ModelProperty(name = "Constraint") constraint: Option[String],
	container: LazyContainer)
  extends ModelElement

object ModelOfflineEntityConfig {
	/**
	 * id and container come from the caller; only Entity, SyncMode and Constraint are read from
	 * the data.
	 */
	def apply(id: UUID, container: LazyContainer, data: ModelData): ModelOfflineEntityConfig = {
		ModelOfflineEntityConfig(
			id,
			data[String]("Entity"),
			data[ModelOfflineEntitySyncMode]("SyncMode"),
			data[Option[String]]("Constraint"),
			container)
	}
}
