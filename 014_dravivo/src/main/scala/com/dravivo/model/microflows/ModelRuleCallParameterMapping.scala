/*
 * A model element that pairs a parameter name with an argument, both strings; ModelRuleCall holds
 * a sequence of these under its "ParameterMappings" property.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage._

case class ModelRuleCallParameterMapping(id: UUID, @ModelProperty(name = "Parameter") parameter: String, @ModelProperty(name = "Argument") argument: String, container: LazyContainer) extends ModelElement

object ModelRuleCallParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelRuleCallParameterMapping(id, data.apply[String]("Parameter"), data.apply[String]("Argument"), container)
  }
}
