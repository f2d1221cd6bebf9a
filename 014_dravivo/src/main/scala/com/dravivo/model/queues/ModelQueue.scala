/*
 * A queue document with a name, a qualified name and one configuration, read from stored model
 * data.
 */
package com.dravivo.model.queues

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelQueue(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "Config") config: ModelQueueConfig,
    container: LazyContainer)
  extends ModelDocument

object ModelQueue {
  /**
   * Config is read as the abstract ModelQueueConfig, so any subtype fits, such as
   * ModelBasicQueueConfig.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelQueue = ModelQueue(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[ModelQueueConfig]("Config"),
    container)
}
