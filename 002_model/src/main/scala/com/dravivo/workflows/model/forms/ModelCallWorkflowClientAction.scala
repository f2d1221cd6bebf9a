/*
 * Client action model that calls a workflow, with a companion that builds it from stored model
 * data.
 */
package com.dravivo.workflows.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.webui.model.forms.ModelClientAction

object ModelCallWorkflowClientAction {
    def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallWorkflowClientAction = {
        // The keys read here match the ModelProperty names on the case class fields, and Workflow
        // and ClosePage are read as plain values rather than as Options.
        new ModelCallWorkflowClientAction(id, data[String]("Workflow"), data[Boolean]("ClosePage"), container)
    }
}

case class ModelCallWorkflowClientAction(
    id: UUID,
    @ModelProperty(name="Workflow") workflow: String,
    @ModelProperty(name="ClosePage") closePage: Boolean,
    container: LazyContainer
) extends ModelClientAction
