/*
 * Rule-info element holding only an id and container, built by a factory with the same (id,
 * container, data) signature as ModelValidationRule's factory.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelUniqueRuleInfo {
  def apply(id: UUID, container: LazyContainer, data: ModelData):ModelUniqueRuleInfo = new ModelUniqueRuleInfo(id, container)
}

case class ModelUniqueRuleInfo(val id: UUID, val container: LazyContainer) extends ModelRuleInfo
