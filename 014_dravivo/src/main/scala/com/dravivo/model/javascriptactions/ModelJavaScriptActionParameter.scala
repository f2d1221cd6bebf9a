/*
 * Holds one JavaScript action parameter whose name and type are plain strings, read from stored
 * model data by the keys Name and Type.
 */
package com.dravivo.model.javascriptactions

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelJavaScriptActionParameter(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Type") `type`: String,
    container: LazyContainer)
  extends ModelElement

object ModelJavaScriptActionParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJavaScriptActionParameter = ModelJavaScriptActionParameter(id,
    data[String]("Name"),
    data[String]("Type"),
    container)
}
