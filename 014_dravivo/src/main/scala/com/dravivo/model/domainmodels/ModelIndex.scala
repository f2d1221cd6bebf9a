/*
 * Holds a model index: a storage GUID plus an ordered sequence of indexed attributes, rebuilt from
 * ModelData by the companion apply.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelIndex {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelIndex = {
    // The keys read here, "GUID" and "Attributes", must match the ModelProperty names on the
    // fields, so renaming only one side breaks the mapping.
    new ModelIndex(
      id,
      data[UUID]("GUID"),
      data[IndexedSeq[ModelIndexedAttribute]]("Attributes"),
      container
    )
  }
}

case class ModelIndex(id: UUID,
                      @(ModelProperty @field)(name = "GUID") dataStorageGuid: UUID,
                      @(ModelProperty @field)(name = "Attributes", elementType = classOf[ModelIndexedAttribute]) attributes: IndexedSeq[ModelIndexedAttribute],
                      container: LazyContainer) extends ModelElement
