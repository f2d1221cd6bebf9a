/*
 * Describes a workflow task that calls a microflow, built from stored model data. The factory
 * reads each field by its property key and passes the container through, and the resulting task
 * carries the parameter mappings and condition outcomes.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._
import com.dravivo.workflows.model._
import java.util.UUID

object ModelCallMicroflowTask {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallMicroflowTask = {
    // This calls the case class's generated apply, which differs from this overload by its
    // parameter list, so the arguments must follow field order with the container last.
    ModelCallMicroflowTask(id,
      data("Microflow"),
      data("ParameterMappings"),
      data("Outcomes"),
      data("Name"),
      data("Caption"),
      container)
  }
}

case class ModelCallMicroflowTask(
  id: UUID,
  @ModelProperty(name = "Microflow") microflow: String,
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMicroflowCallParameterMapping]) parameterMappings: IndexedSeq[ModelMicroflowCallParameterMapping],
  @ModelProperty(name = "Outcomes", elementType = classOf[ModelConditionOutcome]) outcomes: IndexedSeq[ModelConditionOutcome],
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "Caption") caption: String,
  container: LazyContainer)
    extends ModelConditionOutcomeActivity
    with MicroflowReference
