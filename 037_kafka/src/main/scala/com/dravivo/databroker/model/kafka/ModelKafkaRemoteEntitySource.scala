/*
 * Turns stored model data into a remote entity source record: the companion apply reads each
 * property by key and passes it, with the caller's id and container, to the annotated case class.
 */
package com.dravivo.databroker.model.kafka

import java.util.UUID

import com.dravivo.model.domainmodels.ModelMaterializedRemoteEntitySource
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelKafkaRemoteEntitySource {
  // Builds the entity source from the stored model properties
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelKafkaRemoteEntitySource =
    // Keys here must stay equal to the @ModelProperty names on the fields; creatable, for one, is
    // read from the CreatableRuntime key rather than a key named after the field.
    ModelKafkaRemoteEntitySource(
      id = id,
      container = container,
      sourceDocument = data[String]("SourceDocument"),
      remoteName = data[String]("RemoteName"),
      topicName = data[String]("TopicName"),
      creatable = data[Boolean]("CreatableRuntime"),
      sourceDocumentName = data[String]("SourceDocumentName"),
      sourceType = data[String]("SourceType"))
}

case class ModelKafkaRemoteEntitySource(
  id: UUID,
  @ModelProperty(name = "SourceDocument") sourceDocument: String,
  @ModelProperty(name = "RemoteName") remoteName: String,
  @ModelProperty(name = "TopicName") topicName: String,
  @ModelProperty(name = "CreatableRuntime") creatable: Boolean,
  @ModelProperty(name = "SourceDocumentName") sourceDocumentName: String,
  @ModelProperty(name = "SourceType") sourceType: String,
  container: LazyContainer
) extends ModelMaterializedRemoteEntitySource
