/*
 * Builds an XML schema document from stored model data, holding its entries, file path, names and
 * container.
 */
package com.dravivo.integration.model.xmlschemas

import java.util.UUID

import com.dravivo.modelstorage._

object ModelXmlSchema {
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelXmlSchema = ModelXmlSchema(id,  data[IndexedSeq[ModelXmlSchemaEntry]]("SchemaContentss"),  data[String]("FilePath"),  data[String]("Name"),  data[String]("QualifiedName"),  container)
}

case class ModelXmlSchema(id: UUID, @ModelProperty(name = "SchemaContentss", elementType = classOf[ModelXmlSchemaEntry]) entries: IndexedSeq[ModelXmlSchemaEntry],  @ModelProperty(name = "FilePath") filePath: String,  @ModelProperty(name = "Name") name: String,  @ModelProperty(name = "QualifiedName") qualifiedName: String, container: LazyContainer) extends ModelMxSchema
