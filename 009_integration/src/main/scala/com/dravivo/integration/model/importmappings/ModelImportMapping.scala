/*
 * Represents an import mapping as an immutable model document whose fields are each tied by a
 * ModelProperty annotation to a property name in stored model data. The companion's apply builds
 * an instance from a ModelData lookup, reading each field by that same property name and passing
 * the id and LazyContainer through unchanged. Keys in apply repeat the annotation names, so
 * renaming a property means changing both.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.{ModelMappingDocument, ModelObjectMappingElement}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Only id and container carry no ModelProperty annotation; several field names differ from their
 * property names, such as importedWebService for WsdlFile and rootElementName for
 * XsdRootElementName.
 */
case class ModelImportMapping(
                                      id: UUID,

                                      @ModelProperty(name="ParameterDataTypeRuntime")
                                      parameterDataType: String,

                                      @ModelProperty(name="UseSubtransactionsForMicroflows")
                                      useSubtransactionsForMicroflows: Boolean,

                                      @ModelProperty(name="Elements", elementType=classOf[ModelObjectMappingElement])
                                      rootMappingElements: IndexedSeq[ModelObjectMappingElement],

                                      @ModelProperty(name="XmlSchema")
                                      xmlSchema: String,
                                      @ModelProperty(name="JsonStructure")
                                      jsonStructure: String,

                                      @ModelProperty(name="XsdRootElementName")
                                      rootElementName: String,

                                      @ModelProperty(name="WsdlFile")
                                      importedWebService: String,
                                      @ModelProperty(name="ServiceName")
                                      serviceName: String,
                                      @ModelProperty(name="OperationName")
                                      operationName: String,
                                      @ModelProperty(name="MessageDefinition")
                                      messageDefinition: String,

                                      @ModelProperty(name="Name")
                                      name: String,
                                      @ModelProperty(name="QualifiedName")
                                      qualifiedName: String,

                                      container: LazyContainer
                                    ) extends ModelMappingDocument {
}

object ModelImportMapping {
  /**
   * This three-argument overload does not clash with the generated fourteen-argument apply because
   * the parameter lists differ.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMapping = {
    // Arguments are positional, so each lookup must sit at its field's position; for example, the
    // eighth value, read from WsdlFile, lands in importedWebService.
    ModelImportMapping(
      id,
      data[String]("ParameterDataTypeRuntime"),
      data[Boolean]("UseSubtransactionsForMicroflows"),
      data[IndexedSeq[ModelObjectMappingElement]]("Elements"),
      data[String]("XmlSchema"),
      data[String]("JsonStructure"),
      data[String]("XsdRootElementName"),
      data[String]("WsdlFile"),
      data[String]("ServiceName"),
      data[String]("OperationName"),
      data[String]("MessageDefinition"),
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
  }
}
