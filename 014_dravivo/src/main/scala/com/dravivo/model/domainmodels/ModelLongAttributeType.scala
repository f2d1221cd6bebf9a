/*
 * Long attribute type element, classed with the integer attribute types through their shared base
 * trait.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelLongAttributeType (id : UUID, container : LazyContainer) extends ModelIntegerAttributeTypeBase {
}

object ModelLongAttributeType {
  /**
   * Same factory shape as the other elements, yet data is never read here.
   */
  def apply (id : UUID, container : LazyContainer, data : ModelData) = {
    new ModelLongAttributeType(id, container)
  }
}
