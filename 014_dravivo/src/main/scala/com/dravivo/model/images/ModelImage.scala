/*
 * Holds one image's name, format and qualified name, read from stored model data. It finds its
 * module by stepping up the container chain from its own container and returning the first
 * ModelModule reached, or null through orNull.
 */
package com.dravivo.model.images

import java.util.UUID

import com.dravivo.model.projects.ModelModule
import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelImage(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Format") format: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    container: LazyContainer)
  extends ModelElement {
  /** The module that holds this image. */
  def getModule(): ModelModule = Iterator.iterate(getContainer)(_.getContainer).collectFirst { case m: ModelModule => m }.orNull
}

object ModelImage {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImage = ModelImage(id,
    data[String]("Name"),
    data[String]("Format"),
    data[String]("QualifiedName"),
    container)
}
