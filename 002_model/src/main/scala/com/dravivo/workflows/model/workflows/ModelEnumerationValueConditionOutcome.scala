/*
 * Models a condition outcome that pairs a string Value with a Flow, each tagged as a stored
 * property.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelEnumerationValueConditionOutcome(
  id: UUID, 
  @ModelProperty(name = "Value")
  value: String,
  @ModelProperty(name = "Flow")
  override val flow: ModelFlow,
  container: LazyContainer) extends ModelConditionOutcome

object ModelEnumerationValueConditionOutcome {
  /**
   * Looks up Value as a String and Flow as a ModelFlow under their annotated keys.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelEnumerationValueConditionOutcome = {
    ModelEnumerationValueConditionOutcome(
      id, 
      data[String]("Value"),
      data[ModelFlow]("Flow"),
      container)
  }
}
