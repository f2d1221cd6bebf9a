package com.dravivo.model.texts

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement}

/** A translatable text; its translations are found by its id. */
case class ModelText(id: UUID, container: LazyContainer) extends ModelElement

object ModelText {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelText = ModelText(id, container)
}
