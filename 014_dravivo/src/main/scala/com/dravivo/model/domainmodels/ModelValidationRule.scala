/*
 * Describes a validation rule for one attribute, holding an error message and a rule-info element.
 * The factory reads each field from model data by a key equal to that field's ModelProperty name.
 */
package com.dravivo.model.domainmodels

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelValidationRule {
  /**
   * Keep these lookup keys in step with the annotations on the case class fields; renaming only
   * one side breaks the pairing.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelValidationRule =
    new ModelValidationRule(
      id,
      data("Attribute"),
      data("Message"),
      data("RuleInfo"),
      container
    )
}

case class ModelValidationRule(val id: UUID, 
                               @ModelProperty(name = "Attribute") val attribute: String, 
                               @ModelProperty(name = "Message") val errorMessage: ModelText, 
                               @ModelProperty(name = "RuleInfo") val ruleInfo: ModelRuleInfo,
                               container: LazyContainer) extends ModelElement
