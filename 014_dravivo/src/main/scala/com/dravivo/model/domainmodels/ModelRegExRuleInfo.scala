/*
 * Builds a regular-expression rule element from stored data: one string property plus its id and
 * container.
 */
package com.dravivo.model.domainmodels

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelRegExRuleInfo {
  /**
   * Reads the key that the field's annotation names, so loading and the declared property stay
   * aligned.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRegExRuleInfo =
    ModelRegExRuleInfo(id,
                       data[String]("RegExIdentifier"),
                       container
    )
}

case class ModelRegExRuleInfo(id: UUID,
                              @ModelProperty(name = "RegExIdentifier") regularExpression: String,
                              container: LazyContainer
) extends ModelRuleInfo
