/*
 * Rule info for an equals-to rule, holding a UseValue flag, a value and an attribute name, and
 * buildable from stored model data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{
  LazyContainer,
  ModelData,
  ModelProperty
}

import java.util.UUID

case class ModelEqualsToRuleInfo
(
  id: UUID,
  @ModelProperty(name = "UseValue")
  useValue: Boolean,
  @ModelProperty(name = "Value")
  equalsToValue: String,
  @ModelProperty(name = "EqualsToAttribute")
  equalsToAttribute: String,
  override val container: LazyContainer
)
  extends ModelRuleInfo

object ModelEqualsToRuleInfo {
  def apply(
             id: UUID,
             container: LazyContainer,
             data: ModelData
           ): ModelEqualsToRuleInfo =
    // The equalsToValue field is filled from the Value key, as its annotation states, and the
    // arguments follow constructor order.
    ModelEqualsToRuleInfo(
      id,
      data("UseValue"),
      data("Value"),
      data("EqualsToAttribute"),
      container
    )
}
