/*
 * Models one microflow parameter in a mapping: the parameter, its parent level, and JSON and XML
 * value paths, read from model data.
 */
package com.dravivo.integration.model.mappings

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelMappingMicroflowParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMappingMicroflowParameter =
    ModelMappingMicroflowParameter(
      id,
      data[String]("Parameter"),
      data[Int]("LevelOfParent"),
      data[String]("JsonValueElementPathRuntime"),
      data[String]("XmlValueElementPathRuntime"),
      container
    )
}

/**
 * The two path fields are stored under keys ending in Runtime, which differ from the Scala field
 * names.
 */
case class ModelMappingMicroflowParameter(
    id: UUID,
    @ModelProperty(name="Parameter") parameter: String,
    @ModelProperty(name="LevelOfParent") levelOfParent: Int,
    @ModelProperty(name="JsonValueElementPathRuntime") jsonValueElementPath: String,
    @ModelProperty(name="XmlValueElementPathRuntime") xmlValueElementPath: String,
    container: LazyContainer
  ) extends ModelElement
