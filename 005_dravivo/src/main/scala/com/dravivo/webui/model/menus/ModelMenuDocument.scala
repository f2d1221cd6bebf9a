/*
 * Builds a menu model document from stored property data, carrying its id, name, qualified name
 * and lazy container.
 */
package com.dravivo.webui.model.menus

import com.dravivo.model.projects._
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.{util => ju}

object ModelMenuDocument {
  /**
   * Reads the "Name" and "QualifiedName" keys, the same keys the field annotations below declare.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelMenuDocument = ModelMenuDocument(id, data[String]("Name"), data[String]("QualifiedName"), container)
}

case class ModelMenuDocument(
  id: ju.UUID,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "QualifiedName") qualifiedName: String,
  container: LazyContainer
) extends ModelDocument
