/*
 * Holds a model document that groups message definitions under a name and qualified name, built
 * from stored model data by the companion factory.
 */
package com.dravivo.integration.model.messagedefinitions

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty
import java.util.UUID

case class ModelMessageDefinitionCollection(id: UUID,
                                            @ModelProperty(name = "MessageDefinitions", elementType = classOf[ModelMessageDefinition]) messageDefinitions: IndexedSeq[ModelMessageDefinition],
                                            @ModelProperty(name = "Name") name: String,
                                            @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                            container: LazyContainer)
  extends ModelDocument

object ModelMessageDefinitionCollection {
  /**
   * Reads the stored MessageDefinitions, Name and QualifiedName properties by key, and passes id
   * and container through from the caller.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMessageDefinitionCollection = {
    ModelMessageDefinitionCollection(id = id,
      container = container,
      messageDefinitions = data.apply[IndexedSeq[ModelMessageDefinition]]("MessageDefinitions"),
      name = data.apply[String]("Name"),
      qualifiedName = data.apply[String]("QualifiedName")
    )
  }
}
