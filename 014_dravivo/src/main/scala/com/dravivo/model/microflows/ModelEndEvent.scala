/*
 * Models a microflow end event whose only own property is an optional return value, stored as
 * ReturnValue; the companion apply rebuilds it from an id, container and ModelData.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.annotation.meta.field

case class ModelEndEvent(
                        override val id: UUID,
                        @(ModelProperty @field)(name = "ReturnValue") returnValue: Option[String],
                        override val container: LazyContainer
                        ) extends
  ModelMicroflowObject

object ModelEndEvent {
  /**
   * The key read here must match the annotation name on returnValue, and the requested type
   * matches the field's Option[String].
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelEndEvent = {
    ModelEndEvent(
      id,
      data[Option[String]]("ReturnValue"),
      container
    )
  }
}
