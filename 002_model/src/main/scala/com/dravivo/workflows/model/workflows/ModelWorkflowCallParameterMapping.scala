/*
 * Maps one named parameter of a workflow call to an expression string; the companion reads the
 * Parameter and Expression properties from ModelData and passes the id and container through.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelWorkflowCallParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWorkflowCallParameterMapping = ModelWorkflowCallParameterMapping(
    id,
    parameter = data("Parameter"),
    expression = data("Expression"),
    container)
}

/**
 * The parameter is held as a plain string name, not as a typed reference.
 */
case class ModelWorkflowCallParameterMapping(
                                              id: UUID,
                                              @ModelProperty(name = "Parameter")
                                              parameter: String,
                                              @ModelProperty(name = "Expression")
                                              expression: String,
                                              container: LazyContainer
                                            ) extends ModelElement
