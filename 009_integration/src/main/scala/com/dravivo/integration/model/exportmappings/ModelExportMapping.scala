/*
 * Builds an export-mapping document from stored model data. The companion's apply reads each
 * property out of a ModelData by its stored key. It passes the values, with the id and container,
 * into the case class, which repeats the same keys in ModelProperty annotations on its fields. The
 * keys therefore live in two places, so a key changed in one should be changed in the other.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.{ModelMappingDocument, ModelObjectMappingElement}
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.collection.immutable

object ModelExportMapping {
  /**
   * The id and container are taken as given rather than read from data. Every other field comes
   * from a typed lookup data[T](key).
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // Several keys differ from the field names. For example, rootElementName is read from
    // XsdRootElementName and importedWebService from WsdlFile.
    new ModelExportMapping(
      id,
      parameterName = data[String]("ParameterName"),
      isHeader = data[Boolean]("IsHeaderParameter"),
      nullValueOption = data[ModelNullValueOption]("NullValueOption"),
      rootMappingElements = data[immutable.IndexedSeq[ModelObjectMappingElement]]("Elements"),
      xmlSchema = data[String]("XmlSchema"),
      jsonStructure = data[String]("JsonStructure"),
      rootElementName = data[String]("XsdRootElementName"),
      importedWebService = data[String]("WsdlFile"),
      serviceName = data[String]("ServiceName"),
      operationName = data[String]("OperationName"),
      messageDefinition = data[String]("MessageDefinition"),
      name = data[String]("Name"),
      qualifiedName = data[String]("QualifiedName"),
      container = container)
}

/**
 * Only the Elements annotation adds an elementType, naming ModelObjectMappingElement for the items
 * of rootMappingElements.
 */
case class ModelExportMapping(
  id: UUID,

  @ModelProperty(name = "ParameterName")
  parameterName: String,

  @ModelProperty(name = "IsHeaderParameter")
  isHeader: Boolean,

  @ModelProperty(name = "NullValueOption")
  nullValueOption: ModelNullValueOption,

  @ModelProperty(name = "Elements", elementType = classOf[ModelObjectMappingElement])
  rootMappingElements: immutable.IndexedSeq[ModelObjectMappingElement],

  @ModelProperty(name = "XmlSchema")
  xmlSchema: String,

  @ModelProperty(name = "JsonStructure")
  jsonStructure: String,

  @ModelProperty(name = "XsdRootElementName")
  rootElementName: String,

  @ModelProperty(name = "WsdlFile")
  importedWebService: String,

  @ModelProperty(name = "ServiceName")
  serviceName: String,

  @ModelProperty(name = "OperationName")
  operationName: String,

  @ModelProperty(name = "MessageDefinition")
  messageDefinition: String,

  @ModelProperty(name = "Name")
  name: String,

  @ModelProperty(name = "QualifiedName")
  qualifiedName: String,

  container: LazyContainer
) extends ModelMappingDocument
