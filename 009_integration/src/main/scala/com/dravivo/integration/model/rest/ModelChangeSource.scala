/*
 * Change mode with no settings beyond id and container; its companion takes model data like the
 * other factories but reads nothing from it.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelChangeSource(
    id: UUID,
    container: LazyContainer) extends ModelChangeMode

object ModelChangeSource {
    def apply(id: UUID, container: LazyContainer, data: ModelData) =
        new ModelChangeSource(
            id,
            container)
}
