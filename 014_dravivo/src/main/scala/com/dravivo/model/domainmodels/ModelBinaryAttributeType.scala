/*
 * Defines the binary attribute type, identified by a UUID and a LazyContainer and built from
 * storage data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{LazyContainer, ModelData}

import java.util.UUID

case class ModelBinaryAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType
object ModelBinaryAttributeType {
  /**
   * The data argument is accepted but unread, because this type stores no properties.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelBinaryAttributeType(id, container)
}
