/*
 * Holds a request handling model element made of advanced parameter mappings and a null value
 * option. The companion apply reads each field from ModelData under the key its @ModelProperty
 * names, so the key strings in both places must stay alike. It passes the id and lazy container
 * through unchanged.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.integration.model.rest.ModelRequestHandling

case class ModelAdvancedRequestHandling(id: UUID,
                                        @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationAdvancedParameterMapping]) parameterMappings: IndexedSeq[ModelWebServiceOperationAdvancedParameterMapping],
                                        @ModelProperty(name = "NullValueOption") nullValueOption: ModelNullValueOption,
                                        container: LazyContainer) extends ModelRequestHandling

object ModelAdvancedRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAdvancedRequestHandling = new ModelAdvancedRequestHandling(id,
    data[IndexedSeq[ModelWebServiceOperationAdvancedParameterMapping]]("ParameterMappings"), data[ModelNullValueOption]("NullValueOption"), container)
}
