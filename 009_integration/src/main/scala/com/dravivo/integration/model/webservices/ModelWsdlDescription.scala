/*
 * Builds a typed record of a WSDL description from ModelData, holding its schema entries, service
 * infos and target namespace, with each key matching its field's @ModelProperty name.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.modelstorage._

object ModelWsdlDescription {
  /**
   * The schemaEntries field reads the "SchemaEntriesRuntime" key, not a key named after the field,
   * and its annotation names the same key.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWsdlDescription = new ModelWsdlDescription(
    id = id,
    schemaEntries = data("SchemaEntriesRuntime"),
    services = data("Services"),
    targetNamespace = data("TargetNamespace"),
    container = container
  )
}

case class ModelWsdlDescription (
  id: UUID,
  @ModelProperty(name = "SchemaEntriesRuntime", elementType = classOf[ModelXmlSchemaEntry])
  schemaEntries: IndexedSeq[ModelXmlSchemaEntry],
  @ModelProperty(name = "Services", elementType = classOf[ModelServiceInfo])
  services: IndexedSeq[ModelServiceInfo],
  @ModelProperty(name = "TargetNamespace")
  targetNamespace: String,
  container: LazyContainer)
  extends ModelElement
