/*
 * Builds one schema entry from stored model data, holding its target namespace, location and
 * contents as strings.
 */
package com.dravivo.integration.model.xmlschemas

import java.util.UUID

import com.dravivo.modelstorage._

object ModelXmlSchemaEntry {
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelXmlSchemaEntry = ModelXmlSchemaEntry(id,  data[String]("TargetNamespace"),  data[String]("Location"),  data[String]("Contents"),  container)
}

case class ModelXmlSchemaEntry(id: UUID,  @ModelProperty(name = "TargetNamespace") targetNamespace: String,  @ModelProperty(name = "Location") location: String,  @ModelProperty(name = "Contents") contents: String, container: LazyContainer) extends ModelElement
