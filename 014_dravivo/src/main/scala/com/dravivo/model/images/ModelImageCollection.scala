/*
 * An image collection document holding a name, a qualified name and its images, read from stored
 * model data.
 */
package com.dravivo.model.images

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelImageCollection(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "Images", elementType = classOf[ModelImage]) images: IndexedSeq[ModelImage],
    container: LazyContainer)
  extends ModelDocument

object ModelImageCollection {
  /**
   * Images comes back as one IndexedSeq of ModelImage, the element type matching the one given on
   * the annotation.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImageCollection = ModelImageCollection(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[IndexedSeq[ModelImage]]("Images"),
    container)
}
