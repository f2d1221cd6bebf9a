/*
 * A data set source with no properties; its factory ignores the data argument and keeps only the
 * id and container.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

case class ModelJavaDataSetSource(id: UUID, container: LazyContainer) extends ModelDataSetSource

object ModelJavaDataSetSource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJavaDataSetSource = ModelJavaDataSetSource(id, container)
}
