/*
 * Client action model for opening a user task; it carries only its id and container.
 */
package com.dravivo.workflows.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}
import com.dravivo.webui.model.forms.ModelClientAction

object ModelOpenUserTaskClientAction {
    def apply(id: UUID, container: LazyContainer, data: ModelData): ModelOpenUserTaskClientAction = {
        // The data argument is ignored because this action has no stored properties.
        new ModelOpenUserTaskClientAction(id, container)
    }
}

case class ModelOpenUserTaskClientAction(id: UUID, container: LazyContainer) extends ModelClientAction
