/*
 * A retry policy with a retry count, an initial and a maximum interval, and an interval type, read
 * from stored model data.
 */
package com.dravivo.model.queues

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelQueueExponentialRetry(
    id: UUID,
    @ModelProperty(name = "Retries") retries: Int,
    @ModelProperty(name = "InitialInterval") initialInterval: Int,
    @ModelProperty(name = "MaximumInterval") maximumInterval: Int,
    @ModelProperty(name = "IntervalType") intervalType: ModelQueueRetryIntervalType,
    container: LazyContainer)
  extends ModelQueueRetry

object ModelQueueExponentialRetry {
  /**
   * No range check here: zero or negative stored counts and intervals pass through as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelQueueExponentialRetry = ModelQueueExponentialRetry(id,
    data[Int]("Retries"),
    data[Int]("InitialInterval"),
    data[Int]("MaximumInterval"),
    data[ModelQueueRetryIntervalType]("IntervalType"),
    container)
}
