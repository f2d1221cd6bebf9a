/*
 * Models a date-time attribute type with one stored flag, which the companion apply reads from
 * ModelData under its annotation's key, LocalizeDate.
 */
package com.dravivo.model.domainmodels

import java.util.UUID
import com.dravivo.modelstorage._

case class ModelDateTimeAttributeType(
  id: UUID,
  @ModelProperty(name = "LocalizeDate") localizeDate: Boolean,
  container: LazyContainer
    ) extends ModelAttributeType
object ModelDateTimeAttributeType {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDateTimeAttributeType = new ModelDateTimeAttributeType(
    id,
    data("LocalizeDate"),
    container
  )
}
