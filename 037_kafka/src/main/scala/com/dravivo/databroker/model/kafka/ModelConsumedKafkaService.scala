/*
 * Holds the stored properties of a remote entity source document: broker URL, username and
 * password, metadata, name and qualified name, plus its id and lazy container. Each string field
 * is bound by @ModelProperty to a storage property name, and the companion apply rebuilds the
 * record from ModelData by reading those same keys.
 */
package com.dravivo.databroker.model.kafka

import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.LazyContainer

import java.util.UUID

import com.dravivo.model.domainmodels._

case class ModelConsumedKafkaService(
  id: java.util.UUID,
  @ModelProperty(name="BrokerUrl") brokerUrl: String,
  @ModelProperty(name="BrokerUsername") brokerUsername: String,
  @ModelProperty(name="BrokerPassword") brokerPassword: String,
  @ModelProperty(name="Metadata") metadata: String,
  @ModelProperty(name="Name") name: String,
  @ModelProperty(name="QualifiedName") qualifiedName: String,
  container: LazyContainer
) extends ModelRemoteEntitySourceDocument {

}

object ModelConsumedKafkaService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConsumedKafkaService = {
    ModelConsumedKafkaService(
      id,
      data[String]("BrokerUrl"),
      data[String]("BrokerUsername"),
      data[String]("BrokerPassword"),
      data[String]("Metadata"),
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
  }
}
