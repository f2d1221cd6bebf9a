/*
 * Holds a named message definition and builds it from stored model data through the companion
 * factory.
 */
package com.dravivo.integration.model.messagedefinitions

import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty
import java.util.UUID

case class ModelEntityMessageDefinition(id: UUID,
                                        @ModelProperty(name = "Name") name: String,
                                        container: LazyContainer)
  extends ModelMessageDefinition

object ModelEntityMessageDefinition {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelEntityMessageDefinition = {
    ModelEntityMessageDefinition(id = id,
      container = container,
      name = data.apply[String]("Name")
    )
  }
}
