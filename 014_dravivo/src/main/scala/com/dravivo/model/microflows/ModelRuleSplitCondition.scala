/*
 * A ModelSplitCondition variant that holds one ModelRuleCall, which the companion's apply reads
 * from ModelData under the "RuleCall" key.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage._

case class ModelRuleSplitCondition(id: UUID, @ModelProperty(name = "RuleCall") ruleCall: ModelRuleCall, container: LazyContainer) extends ModelSplitCondition

object ModelRuleSplitCondition {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelRuleSplitCondition(id, data.apply[ModelRuleCall]("RuleCall"), container)
  }
}
