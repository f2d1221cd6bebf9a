/*
 * Holds a published enumeration as a model element: the name it is exposed under, the enumeration
 * it refers to, and its values in order as ModelPublishedODataEnumerationValue elements.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

/**
 * The annotation on Values gives elementType, the element class that the IndexedSeq type alone
 * does not carry at runtime.
 */
case class ModelPublishedODataEnumeration(id: UUID,
                                          @ModelProperty(name = "ExposedName") exposedName: String,
                                          @ModelProperty(name = "Enumeration") enumeration: String,
                                          @ModelProperty(name = "Values", elementType=classOf[ModelPublishedODataEnumerationValue]) values: IndexedSeq[ModelPublishedODataEnumerationValue],
                                          container: LazyContainer) extends ModelElement

object ModelPublishedODataEnumeration {
  /**
   * Each key passed to data must stay the same as its annotation name above.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataEnumeration = {
    new ModelPublishedODataEnumeration(id,
      data("ExposedName"),
      data("Enumeration"),
      data("Values"),
      container)
  }
}
