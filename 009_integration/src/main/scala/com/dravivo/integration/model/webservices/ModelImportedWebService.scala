/*
 * Builds an imported web service document by reading each field from ModelData by a string key,
 * and holds the fields as a case class.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

object ModelImportedWebService {
  /**
   * Each key read here matches a ModelProperty name on the case class below, so a renamed key must
   * change in both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportedWebService =
    new ModelImportedWebService(
      id,
      data[ModelWsdlDescription]("Description"),
      data[String]("WsdlUrl"),
      data[Boolean]("UseMtom"),
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
}

/**
 * The id and container fields carry no ModelProperty annotation.
 */
case class ModelImportedWebService(
  id: UUID,
  @ModelProperty(name = "Description") wsdlDescription: ModelWsdlDescription,
  @ModelProperty(name = "WsdlUrl") wsdlUrl: String,
  @ModelProperty(name = "UseMtom") useMtom: Boolean,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "QualifiedName") qualifiedName: String,
  container: LazyContainer) extends ModelDocument
