/*
 * A data set source that keeps its query as plain text, read from stored model data under the key
 * Query; nothing here parses it.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelOqlDataSetSource(
    id: UUID,
    @ModelProperty(name = "Query") query: String,
    container: LazyContainer)
  extends ModelDataSetSource

object ModelOqlDataSetSource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelOqlDataSetSource = ModelOqlDataSetSource(id,
    data[String]("Query"),
    container)
}
