/*
 * Holds a change mode that calls a named microflow, with the companion building it from stored
 * model data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelCallMicroflowToChange(
    id: UUID,
    @ModelProperty(name = "Microflow") microflow: String,
    container: LazyContainer) extends ModelChangeMode

object ModelCallMicroflowToChange {
    /**
     * Reads key "Microflow", the same name the field's annotation uses.
     */
    def apply(id: UUID, container: LazyContainer, data: ModelData) =
        new ModelCallMicroflowToChange(
            id,
            data[String]("Microflow"),
            container)
}
