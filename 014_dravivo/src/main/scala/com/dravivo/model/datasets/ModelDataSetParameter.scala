/*
 * Holds one data set parameter whose name and type are plain strings, read from stored model data;
 * access entries refer to parameters by a string, not by this element.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetParameter(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Type") `type`: String,
    container: LazyContainer)
  extends ModelElement

object ModelDataSetParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetParameter = ModelDataSetParameter(id,
    data[String]("Name"),
    data[String]("Type"),
    container)
}
