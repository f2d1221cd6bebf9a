/*
 * Defines an immutable icon collection document with annotated name fields, and a factory that
 * builds it from an id, a container and stored data.
 */
package com.dravivo.webui.model.customicons

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelCustomIconCollection(id: UUID,
                                     @(ModelProperty @field)(name = "Name") name: String,
                                     @(ModelProperty @field)(name = "QualifiedName") qualifiedName: String,
                                     container: LazyContainer) extends ModelDocument

object ModelCustomIconCollection {
  /**
   * The argument order must match the case class fields: Name before QualifiedName, with the
   * container last.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCustomIconCollection = {
    ModelCustomIconCollection(
      id,
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
  }
}
