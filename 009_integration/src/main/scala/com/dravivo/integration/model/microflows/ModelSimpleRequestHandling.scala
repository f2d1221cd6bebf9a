/*
 * A request handling given as a list of simple parameter mappings plus a null value option. It can
 * fill the same ModelRequestHandling slot as ModelMappingRequestHandling.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.integration.model.rest.ModelRequestHandling

/**
 * elementType names the list's element class, which the generic IndexedSeq type does not carry at
 * runtime because of erasure.
 */
case class ModelSimpleRequestHandling(id: UUID,
                                      @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationSimpleParameterMapping]) parameterMappings: IndexedSeq[ModelWebServiceOperationSimpleParameterMapping],
                                      @ModelProperty(name = "NullValueOption") nullValueOption: ModelNullValueOption,
                                      container: LazyContainer) extends ModelRequestHandling

object ModelSimpleRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSimpleRequestHandling = new ModelSimpleRequestHandling(id,
    data[IndexedSeq[ModelWebServiceOperationSimpleParameterMapping]]("ParameterMappings"), data[ModelNullValueOption]("NullValueOption"), container)
}
