/*
 * A model element with no modelled properties: apply ignores the ModelData and builds it from the
 * id and container alone.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelImportMappingParameterValue(id: UUID,
                                            container: LazyContainer) extends ModelElement

object ModelImportMappingParameterValue {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMappingParameterValue = new ModelImportMappingParameterValue(id,
    container)
}
