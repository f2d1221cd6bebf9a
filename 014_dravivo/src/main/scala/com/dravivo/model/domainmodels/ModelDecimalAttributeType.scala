/*
 * Builds a decimal attribute type from an id and its lazy container, with no members beyond the
 * numeric attribute base it extends.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{ModelData, LazyContainer}
import java.util.UUID

object ModelDecimalAttributeType {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDecimalAttributeType = ModelDecimalAttributeType(id, container)
}

case class ModelDecimalAttributeType(val id: UUID, val container: LazyContainer) extends ModelDecimalAttributeTypeBase
