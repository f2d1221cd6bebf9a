/*
 * Represents a workflow as a model element holding an ordered sequence of activities read from
 * stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelFlow {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFlow =
    // The key read here must match the ModelProperty name on the activities field.
    new ModelFlow(id, data[IndexedSeq[ModelWorkflowActivity]]("Activities"), container)
}

case class ModelFlow(id: UUID,
                     @ModelProperty(name = "Activities", elementType = classOf[ModelWorkflowActivity])
                     activities: IndexedSeq[ModelWorkflowActivity],
                     container: LazyContainer)
    extends ModelElement
