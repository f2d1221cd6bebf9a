/*
 * Turns a generic ModelData entry into a typed, immutable record of a published versioned web
 * service. The companion's apply reads each field from the data by a string key and passes the id
 * and LazyContainer through unchanged. The key it uses for each field matches the name in that
 * field's @ModelProperty annotation, including "ImportMapping" for headerImportMapping.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.modelstorage._

object ModelVersionedService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelVersionedService = new ModelVersionedService(
    id = id,
    targetNamespace = data("TargetNamespace"),
    headerAuthentication = data("HeaderAuthentication"),
    operations = data("Operations"),
    optimizedXml = data("OptimizedXml"),
    headerImportMapping = data("ImportMapping"),
    objectHandlingBackup = data("ObjectHandlingBackup"),
    headerMicroflow = data("HeaderMicroflow"),
    versionNumber = data("VersionNumber"),
    validate = data("Validate"),
    wsdl = data("Wsdl"),
    xsd = data("Xsd"),
    container = container
  )
}

/**
 * Operations is the only field whose annotation also gives elementType, since the element class of
 * an IndexedSeq is erased from its runtime type.
 */
case class ModelVersionedService(
  id: UUID,
  @ModelProperty(name = "TargetNamespace")
  targetNamespace: String,
  @ModelProperty(name = "HeaderAuthentication")
  headerAuthentication: ModelHeaderAuthentication,
  @ModelProperty(name = "Operations", elementType = classOf[ModelPublishedOperation])
  operations: IndexedSeq[ModelPublishedOperation],
  @ModelProperty(name = "OptimizedXml")
  optimizedXml: Boolean,
  @ModelProperty(name = "ImportMapping")
  headerImportMapping: String,
  @ModelProperty(name = "ObjectHandlingBackup")
  objectHandlingBackup: ModelObjectHandlingBackupEnum,
  @ModelProperty(name = "HeaderMicroflow")
  headerMicroflow: String,
  @ModelProperty(name = "VersionNumber")
  versionNumber: Int,
  @ModelProperty(name = "Validate")
  validate: Boolean,
  @ModelProperty(name = "Wsdl")
  wsdl: String,
  @ModelProperty(name = "Xsd")
  xsd: String,
  container: LazyContainer)
  extends ModelElement
