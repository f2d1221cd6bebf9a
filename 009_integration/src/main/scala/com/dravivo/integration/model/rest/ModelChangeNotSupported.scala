/*
 * Change mode for unsupported changes that carries only an id and container; its companion ignores
 * the model data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelChangeNotSupported(
    id: UUID,
    container: LazyContainer) extends ModelChangeMode

object ModelChangeNotSupported {
    def apply(id: UUID, container: LazyContainer, data: ModelData) =
        new ModelChangeNotSupported(
            id,
            container)
}
