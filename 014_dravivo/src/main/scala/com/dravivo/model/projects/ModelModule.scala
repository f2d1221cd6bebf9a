/*
 * Defines a module as a named element with a mixed document list and typed lookup over it, plus a
 * case-class form read from stored model data.
 */
package com.dravivo.model.projects

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import scala.reflect.ClassTag

trait ModelModule extends ModelElement {
  def name: String
  def moduleDocuments: IndexedSeq[ModelElement]
  /**
   * The ClassTag lets the pattern d: T test each element's runtime class. The stored order is
   * kept, and no match gives an empty sequence.
   */
  def documents[T: ClassTag]: IndexedSeq[T] = moduleDocuments.collect { case d: T => d }
  def allDocuments(): IndexedSeq[ModelDocument] = documents[ModelDocument]
}

case class ModelModuleImpl(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Documents", elementType = classOf[ModelElement]) moduleDocuments: IndexedSeq[ModelElement],
    container: LazyContainer)
  extends ModelModule

object ModelModuleImpl {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelModuleImpl =
    ModelModuleImpl(id, data[String]("Name"), data[IndexedSeq[ModelElement]]("Documents"), container)
}
