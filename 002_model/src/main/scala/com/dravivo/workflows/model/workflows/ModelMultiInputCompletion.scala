/*
 * Models a user task completion that pairs a target user input with completion criteria, both read
 * as nested model objects from stored model data by the companion factory.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelMultiInputCompletion {
  /**
   * The lookup keys "TargetUserInput" and "CompletionCriteria" match the annotation names on the
   * fields below and must be kept in step with them.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMultiInputCompletion =
    ModelMultiInputCompletion(
      id = id,
      targetUserInput = data[ModelTargetUserInput]("TargetUserInput"),
      completionCriteria = data[ModelUserTaskCompletionCriteria]("CompletionCriteria"),
      container = container
    )
}

case class ModelMultiInputCompletion(
                                      id: UUID,
                                      @ModelProperty(name = "TargetUserInput") targetUserInput: ModelTargetUserInput,
                                      @ModelProperty(name = "CompletionCriteria") completionCriteria: ModelUserTaskCompletionCriteria,
                                      container: LazyContainer
                                    ) extends ModelUserTaskCompletion
