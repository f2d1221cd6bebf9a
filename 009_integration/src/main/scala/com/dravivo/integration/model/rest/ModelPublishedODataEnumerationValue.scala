/*
 * Holds one published enumeration value as a model element, pairing its exposed name with the
 * enumeration value string.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelPublishedODataEnumerationValue(id: UUID,
                                          @ModelProperty(name = "ExposedName") exposedName: String,
                                          @ModelProperty(name = "EnumerationValue") enumerationValue: String,
                                          container: LazyContainer) extends ModelElement

object ModelPublishedODataEnumerationValue {
  /**
   * Builds the value from the ExposedName and EnumerationValue entries, the same keys its
   * annotations name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataEnumerationValue = {
    new ModelPublishedODataEnumerationValue(id,
      data("ExposedName"),
      data("EnumerationValue"),
      container)
  }
}
