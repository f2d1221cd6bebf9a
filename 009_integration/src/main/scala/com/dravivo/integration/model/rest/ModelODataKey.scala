/*
 * Builds a model element for an OData key made of an ordered list of key parts read from stored
 * model data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

object ModelODataKey {
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelODataKey = {
    // Parts is read as an indexed sequence; the annotation's elementType names ModelODataKeyPart
    // as the element type.
    ModelODataKey(id, data[IndexedSeq[ModelODataKeyPart]]("Parts"), container)
  }
}

case class ModelODataKey(id: UUID,
                         @ModelProperty(name = "Parts", elementType = classOf[ModelODataKeyPart])
                         parts: IndexedSeq[ModelODataKeyPart],
                         container: LazyContainer) extends ModelElement
