/*
 * Holds the stored settings of a microflow action: an XML document variable, a validation flag,
 * result handling and error handling. The companion's apply reads each value from ModelData under
 * the same name that the field's ModelProperty annotation gives.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}

case class ModelImportXmlAction(id: UUID,
                                @ModelProperty(name = "ResultHandling") resultHandling: ModelResultHandling,
                                @ModelProperty(name = "XmlDocumentVariableName") xmlDocumentVariableName: String,
                                @ModelProperty(name = "IsValidationRequired") isValidationRequired: Boolean,
                                @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                container: LazyContainer) extends ModelMicroflowAction

object ModelImportXmlAction {
  /**
   * Each key here must match its field's annotation name, or the element reads a different
   * property from the one it declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportXmlAction = new ModelImportXmlAction(id,
    data[ModelResultHandling]("ResultHandling"), data[String]("XmlDocumentVariableName"), data[Boolean]("IsValidationRequired"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
