/*
 * Builds a model element for an operation parameter from its id, its container and the "Name"
 * entry of a property record.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelOperationParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelOperationParameter =
    ModelOperationParameter(
      id = id,
      name = data.apply[String]("Name"),
      container = container
    )
}

case class ModelOperationParameter(id: UUID,
                                   @ModelProperty(name = "Name") name: String,
                                   container: LazyContainer) extends ModelElement
