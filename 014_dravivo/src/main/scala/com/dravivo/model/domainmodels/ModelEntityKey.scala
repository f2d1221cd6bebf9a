/*
 * Defines a domain-model entity key that holds its ordered key parts. The companion apply reads
 * them from ModelData under the same "Parts" name the annotation declares.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelEntityKey(
  val id: UUID,
  @ModelProperty(name = "Parts", elementType = classOf[ModelEntityKeyPart])
  parts: IndexedSeq[ModelEntityKeyPart],
  container: LazyContainer)
  extends ModelElement

object ModelEntityKey {
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelEntityKey = ModelEntityKey(
    id,
    data("Parts"),
    container
  )
}
