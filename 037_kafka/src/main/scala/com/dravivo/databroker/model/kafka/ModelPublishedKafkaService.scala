/*
 * Rebuilds a published service document from stored model data by the keys its fields are
 * annotated with.
 */
package com.dravivo.databroker.model.kafka

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelPublishedKafkaService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedKafkaService =
    // Only two properties are read; the id and container come from the caller, not the data.
    ModelPublishedKafkaService(
      id = id,
      container = container,
      name = data[String]("Name"),
      qualifiedName = data[String]("QualifiedName"))
}

case class ModelPublishedKafkaService(
  id: UUID,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "QualifiedName") qualifiedName: String,
  container: LazyContainer
) extends ModelDocument
