/*
 * Builds a nanoflow call from stored model data by reading the target "Nanoflow" string and an
 * indexed sequence of parameter mappings.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelNanoflowCall {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNanoflowCall = {
    // The mappings are read as an IndexedSeq, which matches the elementType declared for
    // ParameterMappings below.
    new ModelNanoflowCall(id, data[String]("Nanoflow"), data[IndexedSeq[ModelNanoflowCallParameterMapping]]("ParameterMappings"), container)
  }
}

case class ModelNanoflowCall(id: UUID,
                             @ModelProperty(name = "Nanoflow") nanoflow: String,
                             @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelNanoflowCallParameterMapping]) parameterMappings: IndexedSeq[ModelNanoflowCallParameterMapping],
                             container: LazyContainer) extends ModelElement
