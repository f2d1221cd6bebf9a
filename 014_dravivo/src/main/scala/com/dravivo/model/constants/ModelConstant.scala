/*
 * Holds a constant document, with its type and default value as plain strings plus a
 * client-exposure flag, built from stored model data.
 */
package com.dravivo.model.constants

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelConstant(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "Type") `type`: String,
    @ModelProperty(name = "DefaultValue") defaultValue: String,
    @ModelProperty(name = "ExposedToClient") exposedToClient: Boolean,
    container: LazyContainer)
  extends ModelDocument

object ModelConstant {
  /**
   * Reads each property by the same key its annotation names, in constructor order, and passes the
   * container through as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConstant = ModelConstant(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[String]("Type"),
    data[String]("DefaultValue"),
    data[Boolean]("ExposedToClient"),
    container)
}
