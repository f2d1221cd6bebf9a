/*
 * An output method model element that names the target document variable. apply reads
 * TargetDocumentVariableName from ModelData and keeps the id and container as given.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelFileDocumentExport(id: UUID,
                                   @ModelProperty(name = "TargetDocumentVariableName") targetDocumentVariableName: String,
                                   container: LazyContainer) extends ModelOutputMethod

object ModelFileDocumentExport {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFileDocumentExport = new ModelFileDocumentExport(id,
    data[String]("TargetDocumentVariableName"), container)
}
