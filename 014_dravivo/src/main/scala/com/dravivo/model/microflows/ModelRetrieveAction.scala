/*
 * Microflow action that retrieves from a source into a named result variable, with a set
 * error-handling type.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

case class ModelRetrieveAction(override val id: _root_.java.util.UUID, @ModelProperty(name = "RetrieveSource") retrieveSource: ModelRetrieveSource, @ModelProperty(name = "ResultVariableName") outputVariableName: String, @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType, override val container: LazyContainer) extends ModelMicroflowAction
object ModelRetrieveAction {
  /**
   * The stored key "ResultVariableName" fills the field outputVariableName, so this key must match
   * the annotation's name, not the field's name.
   */
  def apply(id: _root_.java.util.UUID, container: LazyContainer, data: ModelData): ModelRetrieveAction = new ModelRetrieveAction(id, data[ModelRetrieveSource]("RetrieveSource"), data[String]("ResultVariableName"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
