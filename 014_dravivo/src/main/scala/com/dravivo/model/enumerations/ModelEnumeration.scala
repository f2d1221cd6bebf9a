/*
 * Enumeration model document with a name, a qualified name and a sequence of value elements, built
 * by its companion from stored model data.
 */
package com.dravivo.model.enumerations

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * elementType records the sequence's element class, which erasure drops from IndexedSeq at
 * runtime.
 */
case class ModelEnumeration(id: UUID, @ModelProperty(name = "Values", elementType = classOf[ModelEnumerationValue]) values: IndexedSeq[ModelEnumerationValue], @ModelProperty(name = "Name") name: String, @ModelProperty(name = "QualifiedName") qualifiedName: String, container: LazyContainer) extends ModelDocument

object ModelEnumeration {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelEnumeration(id, data[IndexedSeq[ModelEnumerationValue]]("Values"), data[String]("Name"), data[String]("QualifiedName"), container)
}
