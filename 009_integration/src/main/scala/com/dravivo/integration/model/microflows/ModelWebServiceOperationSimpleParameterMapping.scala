/*
 * One web service operation parameter, given by its path, with the argument supplied for it and
 * whether it is checked. ModelSimpleRequestHandling keeps a list of these.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

/**
 * parameterPath is read from the key ParameterName, the same key the advanced mapping uses.
 */
case class ModelWebServiceOperationSimpleParameterMapping(id: UUID,
                                                          @ModelProperty(name = "ParameterName") parameterPath: String,
                                                          @ModelProperty(name = "Argument") argument: String,
                                                          @ModelProperty(name = "IsChecked") isChecked: Boolean,
                                                          container: LazyContainer) extends ModelElement

object ModelWebServiceOperationSimpleParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebServiceOperationSimpleParameterMapping = new ModelWebServiceOperationSimpleParameterMapping(id,
    data[String]("ParameterName"), data[String]("Argument"), data[Boolean]("IsChecked"), container)
}
