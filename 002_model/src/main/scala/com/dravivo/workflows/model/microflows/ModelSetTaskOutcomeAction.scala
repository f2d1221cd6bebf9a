/*
 * Microflow action model with an id, a lazy container and three stored properties: two strings and
 * an error-handling type. The companion factory rebuilds it from persisted model data.
 */
package com.dravivo.workflows.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Each annotated field's name is the key its value is stored under, and the factory below must
 * read the same keys.
 */
case class ModelSetTaskOutcomeAction(id: UUID,
                                     @ModelProperty(name = "WorkflowTaskVariable") workflowTaskVariable: String,
                                     @ModelProperty(name = "OutcomeValue") outcomeValue: String,
                                     @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     container: LazyContainer) extends ModelMicroflowAction

object ModelSetTaskOutcomeAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSetTaskOutcomeAction = {
    // Reads the three keys in constructor order, with the error-handling value typed as
    // ModelErrorHandlingType rather than String.
    new ModelSetTaskOutcomeAction(id, data[String]("WorkflowTaskVariable"), data[String]("OutcomeValue"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
  }
}
