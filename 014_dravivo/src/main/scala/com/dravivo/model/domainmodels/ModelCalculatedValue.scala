/*
 * Defines a value type computed by a named microflow, with a flag for whether the entity is passed
 * in, loaded from storage data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

case class ModelCalculatedValue(id: UUID,
                           @ModelProperty(name = "Microflow") microflow : String,
                           @ModelProperty(name = "PassEntity") passEntity : Boolean,
                           container: LazyContainer
                          ) extends ModelValueType
object ModelCalculatedValue {
  /**
   * Reads "Microflow" and "PassEntity" from data under the same names that the ModelProperty
   * annotations give those fields.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelCalculatedValue(id, data("Microflow"), data("PassEntity"), container)
}
