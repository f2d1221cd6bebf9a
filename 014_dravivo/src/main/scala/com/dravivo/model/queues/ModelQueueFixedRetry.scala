/*
 * A retry policy with a retry count, one fixed interval and an interval type, read from stored
 * model data.
 */
package com.dravivo.model.queues

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelQueueFixedRetry(
    id: UUID,
    @ModelProperty(name = "Retries") retries: Int,
    @ModelProperty(name = "Interval") interval: Int,
    @ModelProperty(name = "IntervalType") intervalType: ModelQueueRetryIntervalType,
    container: LazyContainer)
  extends ModelQueueRetry

object ModelQueueFixedRetry {
  /**
   * The count and interval are read as Int with no range check here.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelQueueFixedRetry = ModelQueueFixedRetry(id,
    data[Int]("Retries"),
    data[Int]("Interval"),
    data[ModelQueueRetryIntervalType]("IntervalType"),
    container)
}
