/*
 * Builds a required rule that holds just its id and container.
 */
package com.dravivo.model.domainmodels

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelRequiredRuleInfo {
  /**
   * The data argument goes unused, since this rule keeps no stored properties.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRequiredRuleInfo =
    ModelRequiredRuleInfo(id, container)
}

case class ModelRequiredRuleInfo(id: UUID, container: LazyContainer) extends ModelRuleInfo
