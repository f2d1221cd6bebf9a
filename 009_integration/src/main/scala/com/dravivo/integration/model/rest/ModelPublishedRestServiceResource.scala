/*
 * Models a published REST resource: a runtime path plus the operations under it, built from
 * ModelData by key like the operation class, with a matching ModelProperty name on each field.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import scala.annotation.meta.field

object ModelPublishedRestServiceResource {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelPublishedRestServiceResource(
      id,
      data[String]("PathRuntime"),
      data[IndexedSeq[ModelPublishedRestServiceOperation]]("Operations"),
      container)
  }
}

/**
 * Operations declares its element class because IndexedSeq's type argument is erased at runtime;
 * container passes through unannotated.
 */
case class ModelPublishedRestServiceResource(
  id: UUID,
  @(ModelProperty @field)(name = "PathRuntime")
  path: String,
  @(ModelProperty @field)(name = "Operations", elementType = classOf[ModelPublishedRestServiceOperation])
  operations: IndexedSeq[ModelPublishedRestServiceOperation],
  container: LazyContainer
) extends ModelElement
