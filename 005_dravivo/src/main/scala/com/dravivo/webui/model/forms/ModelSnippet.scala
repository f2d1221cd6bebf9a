/*
 * Models a form snippet whose name and qualified name are read from model data.
 */
package com.dravivo.webui.model.forms

import java.{util => ju}

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelSnippet(
  id: ju.UUID,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "QualifiedName") qualifiedName: String,
  container: LazyContainer)
extends ModelFormBase

object ModelSnippet {

  /**
   * Reads Name and QualifiedName as strings, using the keys declared in the ModelProperty
   * annotations on the fields.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelSnippet = {
    ModelSnippet(
      id = id,
      name = data[String]("Name"),
      qualifiedName = data[String]("QualifiedName"),
      container = container)
  }

}
