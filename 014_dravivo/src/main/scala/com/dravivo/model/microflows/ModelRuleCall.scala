/*
 * A model element that holds a rule reference, stored as a string under the "Microflow" property,
 * and a sequence of parameter mappings; the companion's apply builds it from stored ModelData.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage._

case class ModelRuleCall(id: UUID, @ModelProperty(name = "Microflow") rule: String, @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelRuleCallParameterMapping]) parameterMappings: IndexedSeq[ModelRuleCallParameterMapping], container: LazyContainer) extends ModelElement

object ModelRuleCall {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    // Each key passed to data.apply matches the @ModelProperty name on the corresponding
    // case-class field.
    new ModelRuleCall(id, data.apply[String]("Microflow"), data.apply[IndexedSeq[ModelRuleCallParameterMapping]]("ParameterMappings"), container)
  }
}
