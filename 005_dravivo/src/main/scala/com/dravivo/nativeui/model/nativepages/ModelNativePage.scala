/*
 * Builds a native page model from an id, a container and stored data, copying Name and
 * QualifiedName into annotated fields read through accessors.
 */
package com.dravivo.nativeui.model.nativepages

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.webui.model.forms.ModelFormBase

object ModelNativePage {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    val page = new ModelNativePage(id, container)

    // These fields are set after construction, since the constructor takes only the id and
    // container.
    page._name = data[String]("Name")
    page._qualifiedName = data[String]("QualifiedName")

    page
  }
}

class ModelNativePage(val id: UUID, val container: LazyContainer) extends ModelFormBase {
  @ModelProperty(name = "Name")
  protected var _name: String = _
  @ModelProperty(name = "QualifiedName")
  protected var _qualifiedName: String = _

  def name = _name
  def qualifiedName = _qualifiedName
}
