/*
 * Client action model for opening a workflow, optionally on a default page, built from stored
 * model data.
 */
package com.dravivo.workflows.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.webui.model.forms.ModelClientAction

object ModelOpenWorkflowClientAction {
    def apply(id: UUID, container: LazyContainer, data: ModelData): ModelOpenWorkflowClientAction = {
        // DefaultPage is read as Option[String], so when no page is given the action holds None.
        new ModelOpenWorkflowClientAction(id, data[Option[String]]("DefaultPage"), container)
    }
}

case class ModelOpenWorkflowClientAction(
    id: UUID,
    @ModelProperty(name="DefaultPage") defaultPage: Option[String],
    container: LazyContainer
) extends ModelClientAction
