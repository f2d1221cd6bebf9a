/*
 * A mapping document of the model: its name, qualified name, the ML model's file name and an
 * optional tree of input and output mappings, built by the companion from stored ModelData.
 */
package com.dravivo.mlkit.model.mlmappings

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

/**
 * MLModelMappings is an Option, so None stands for a document without mappings.
 */
case class ModelMLMappingDocument(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "MLModelFileName") mlModelFileName: String,
    @ModelProperty(name = "MLModelMappings") mlModelMappings: Option[ModelMLModelMappings],
    container: LazyContainer
) extends ModelDocument

object ModelMLMappingDocument {
  /**
   * Reads the four properties under their annotated keys and keeps id and container as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMLMappingDocument =
    ModelMLMappingDocument(
      id,
      data[String]("Name"),
      data[String]("QualifiedName"),
      data[String]("MLModelFileName"),
      data[Option[ModelMLModelMappings]]("MLModelMappings"),
      container
    )
}
