/*
 * Maps one web service operation parameter, given by its path, to an argument with a checked flag.
 * It also carries a mapping and the variable passed to that mapping, which are the two fields the
 * simple parameter mapping does not have.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

/**
 * The stored key ParameterName fills parameterPath.
 */
case class ModelWebServiceOperationAdvancedParameterMapping(id: UUID,
                                                            @ModelProperty(name = "ParameterName") parameterPath: String,
                                                            @ModelProperty(name = "Argument") argument: String,
                                                            @ModelProperty(name = "IsChecked") isChecked: Boolean,
                                                            @ModelProperty(name = "Mapping") mapping: String,
                                                            @ModelProperty(name = "MappingArgumentVariableName") mappingArgumentVariableName: String,
                                                            container: LazyContainer) extends ModelElement

object ModelWebServiceOperationAdvancedParameterMapping {
  /**
   * Reads five keys after the id, in constructor order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebServiceOperationAdvancedParameterMapping = new ModelWebServiceOperationAdvancedParameterMapping(id,
    data[String]("ParameterName"), data[String]("Argument"), data[Boolean]("IsChecked"), data[String]("Mapping"), data[String]("MappingArgumentVariableName"), container)
}
