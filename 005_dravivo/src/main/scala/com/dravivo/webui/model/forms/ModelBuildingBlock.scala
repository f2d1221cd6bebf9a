/*
 * Defines an immutable building block template form, and a factory that builds it from an id, a
 * container and stored Name and QualifiedName values.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelBuildingBlock(id: UUID, @(ModelProperty @field)(name = "Name") name: String, @(ModelProperty @field)(name = "QualifiedName") qualifiedName: String, container: LazyContainer) extends ModelTemplateFormBase

object ModelBuildingBlock {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelBuildingBlock = {
    ModelBuildingBlock(
      id,
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
  }
}
