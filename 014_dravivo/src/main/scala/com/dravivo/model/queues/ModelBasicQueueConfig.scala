/*
 * A queue configuration with a cluster-wide flag and an optional parallelism expression kept as
 * text, one subtype of ModelQueueConfig, read from stored model data.
 */
package com.dravivo.model.queues

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelBasicQueueConfig(
    id: UUID,
    @ModelProperty(name = "ClusterWide") clusterWide: Boolean,
    @ModelProperty(name = "ParallelismExpression") parallelismExpression: Option[String],
    container: LazyContainer)
  extends ModelQueueConfig

object ModelBasicQueueConfig {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelBasicQueueConfig = ModelBasicQueueConfig(id,
    data[Boolean]("ClusterWide"),
    data[Option[String]]("ParallelismExpression"),
    container)
}
