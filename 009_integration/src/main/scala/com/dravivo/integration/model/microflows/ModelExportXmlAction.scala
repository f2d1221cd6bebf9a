/*
 * A microflow action model element with result handling, an output method, a validation flag and
 * an error handling type. apply reads the four properties from ModelData in constructor order,
 * each under the key its @ModelProperty names. ResultHandling is typed as mapping request
 * handling, and OutputMethod as an output method such as ModelFileDocumentExport.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}

case class ModelExportXmlAction(id: UUID,
                                @ModelProperty(name = "ResultHandling") resultHandling: ModelMappingRequestHandling,
                                @ModelProperty(name = "OutputMethod") outputMethod: ModelOutputMethod,
                                @ModelProperty(name = "IsValidationRequired") isValidationRequired: Boolean,
                                @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                container: LazyContainer) extends ModelMicroflowAction

object ModelExportXmlAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportXmlAction = new ModelExportXmlAction(id,
    data[ModelMappingRequestHandling]("ResultHandling"), data[ModelOutputMethod]("OutputMethod"), data[Boolean]("IsValidationRequired"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
