/*
 * Holds a delete action's settings: a variable name, a client refresh flag and an error handling
 * type, filled from stored model data by the companion's factory.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelDeleteAction(
  id: UUID,
  @ModelProperty(name = "DeleteVariableName") deleteVariableName: String,
  @ModelProperty(name = "RefreshInClient") refreshInClient: Boolean,
  @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer) extends ModelMicroflowAction

/**
 * Keys passed to data match the annotation names; renaming only one side breaks the link.
 */
object ModelDeleteAction { def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDeleteAction = ModelDeleteAction(
  id,
  deleteVariableName = data("DeleteVariableName"),
  refreshInClient = data("RefreshInClient"),
  errorHandlingType = data("ErrorHandlingType"),
  container) }
