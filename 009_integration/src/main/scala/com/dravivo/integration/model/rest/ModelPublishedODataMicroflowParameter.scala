/*
 * Describes one parameter of a published OData microflow as a model element, with annotated fields
 * and a companion factory that builds it from ModelData.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelPublishedODataMicroflowParameter(id: UUID,
                              @ModelProperty(name = "ExposedName")
                              exposedName: String,
                              @ModelProperty(name = "MicroflowParameter")
                              microflowParameter: String,
                              @ModelProperty(name = "CanBeEmpty")
                              canBeEmpty: Boolean,
                              @ModelProperty(name = "DataTypeRuntime")
                              dataType : String,
                              container: LazyContainer) extends ModelElement

object ModelPublishedODataMicroflowParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataMicroflowParameter = {
    ModelPublishedODataMicroflowParameter(
      id,
      data[String]("ExposedName"),
      data[String]("MicroflowParameter"),
      data[Boolean]("CanBeEmpty"),
      data[String]("DataTypeRuntime"),
      container)
  }
}
