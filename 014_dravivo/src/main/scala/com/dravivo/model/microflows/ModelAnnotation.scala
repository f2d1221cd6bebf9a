/*
 * Turns a stored annotation record into a case class that holds only its id and lazy container.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

object ModelAnnotation {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAnnotation = {
    new ModelAnnotation(id, container)
  }
}
case class ModelAnnotation(id: UUID, container: LazyContainer) extends ModelMicroflowObject
