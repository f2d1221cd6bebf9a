/*
 * Holds one data set column whose name and type are plain strings, read from stored model data
 * under the keys Name and Type.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetColumn(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Type") `type`: String,
    container: LazyContainer)
  extends ModelElement

object ModelDataSetColumn {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetColumn = ModelDataSetColumn(id,
    data[String]("Name"),
    data[String]("Type"),
    container)
}
