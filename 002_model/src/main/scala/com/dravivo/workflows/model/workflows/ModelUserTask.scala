/*
 * Models a workflow user task as an immutable record whose annotated fields mirror named
 * properties of the stored model. A companion factory fills each field from a ModelData lookup
 * that uses the same property name.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.annotation.meta.field

case class ModelUserTask(id: UUID,
                         @(ModelProperty @field)(name = "TaskPage") taskPage: ModelPageReference,
                         @(ModelProperty @field)(name = "TaskName") taskName: ModelStringTemplate,
                         @(ModelProperty @field)(name = "TaskDescription") taskDescription: ModelStringTemplate,
                         @(ModelProperty @field)(name = "DueDate") dueDate: Option[String],
                         @(ModelProperty @field)(name = "UserSource") userSource: ModelUserSource,
                         @(ModelProperty @field)(name = "Outcomes", elementType = classOf[ModelUserTaskOutcome]) outcomes: IndexedSeq[ModelUserTaskOutcome],
                         @(ModelProperty @field)(name = "OnCreatedEvent") onCreatedEvent: ModelUserTaskEvent,
                         @(ModelProperty @field)(name = "AutoAssignSingleTargetUser") autoAssignSingleTargetUser: Boolean,
                         @(ModelProperty @field)(name = "UserTaskCompletion") userTaskCompletion: ModelUserTaskCompletion,
                         @(ModelProperty @field)(name = "Name") name: String,
                         @(ModelProperty @field)(name = "Caption") caption: String,
                         container: LazyContainer
                        ) extends ModelWorkflowActivity

object ModelUserTask {
  /**
   * Arguments are positional, so each data key must line up with its own parameter. The keys
   * repeat the ModelProperty names above, so keep both in step when renaming.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelUserTask =
    new ModelUserTask(id, data("TaskPage"), data("TaskName"), data("TaskDescription"), data("DueDate"), data("UserSource"), data("Outcomes"), data("OnCreatedEvent"), data("AutoAssignSingleTargetUser"), data("UserTaskCompletion"), data("Name"), data("Caption"), container)
}
