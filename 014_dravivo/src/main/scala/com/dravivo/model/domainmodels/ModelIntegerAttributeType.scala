/*
 * Integer attribute type element that carries only its id and container.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelIntegerAttributeType (id : UUID, container : LazyContainer) extends ModelIntegerAttributeTypeBase {
}

object ModelIntegerAttributeType {
  /**
   * Builds the element from stored data, but no properties are read from data.
   */
  def apply (id : UUID, container : LazyContainer, data : ModelData) = {
    new ModelIntegerAttributeType(id, container)
  }
}
