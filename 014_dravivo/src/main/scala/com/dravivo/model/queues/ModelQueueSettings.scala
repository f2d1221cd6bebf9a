/*
 * Queue settings with an optional queue and an optional retry policy of any ModelQueueRetry
 * subtype, read from stored model data. The queue is named by string rather than held as a
 * ModelQueue element.
 */
package com.dravivo.model.queues

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelQueueSettings(
    id: UUID,
    @ModelProperty(name = "Queue") queue: Option[String],
    @ModelProperty(name = "Retry") retry: Option[ModelQueueRetry],
    container: LazyContainer)
  extends ModelElement

object ModelQueueSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelQueueSettings = ModelQueueSettings(id,
    data[Option[String]]("Queue"),
    data[Option[ModelQueueRetry]]("Retry"),
    container)
}
