/*
 * Builds an exclusive-merge microflow object from a model record, keeping only its identifier and
 * lazy container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

object ModelExclusiveMerge {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelExclusiveMerge(id, container)
}

case class ModelExclusiveMerge(id: UUID, container: LazyContainer) extends ModelMicroflowObject
