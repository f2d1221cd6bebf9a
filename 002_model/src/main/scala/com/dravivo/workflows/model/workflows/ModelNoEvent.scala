/*
 * Models a user task event that carries nothing beyond its id and container.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelNoEvent {
  /**
   * Ignores data, yet keeps the factory signature shared with the other elements.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNoEvent =
    ModelNoEvent(
      id = id,
      container = container
    )

}

case class ModelNoEvent(
                         id: UUID,
                         container: LazyContainer
                       ) extends ModelUserTaskEvent
