/*
 * Defines the boolean attribute type, identified by a UUID and a LazyContainer and built from
 * storage data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

case class ModelBooleanAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType
object ModelBooleanAttributeType {
  /**
   * The data argument goes unused, since only id and container are kept.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelBooleanAttributeType(id, container)
}
