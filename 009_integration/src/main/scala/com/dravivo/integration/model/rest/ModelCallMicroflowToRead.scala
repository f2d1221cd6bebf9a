/*
 * Holds a read mode that calls a named microflow, with the companion building it from stored model
 * data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelCallMicroflowToRead(
    id: UUID,
    @ModelProperty(name = "MicroflowRuntime") microflow: String,
    container: LazyContainer) extends ModelReadMode

object ModelCallMicroflowToRead {
    /**
     * Reads key "MicroflowRuntime", which is not the key the change variant reads.
     */
    def apply(id: UUID, container: LazyContainer, data: ModelData) =
        new ModelCallMicroflowToRead(
            id,
            data[String]("MicroflowRuntime"),
            container)
}
