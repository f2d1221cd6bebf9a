/*
 * Turns stored model data into an immutable JSON structure record whose string properties are read
 * by key, with id and container passed through unchanged.
 */
package com.dravivo.integration.model.jsonstructures

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelMxSchema
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelJsonStructure {
  /**
   * Keys read here must match the ModelProperty names on the case class fields.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJsonStructure =
    ModelJsonStructure(
      id,
      data[String]("JsonSnippet"),
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
}

case class ModelJsonStructure(
    id: UUID,
    @ModelProperty(name="JsonSnippet") jsonSnippet: String,
    @ModelProperty(name="Name") name: String,
    @ModelProperty(name="QualifiedName") qualifiedName: String,
    container: LazyContainer
  ) extends ModelMxSchema
