/*
 * Models a microflow action that calls a JavaScript action as an immutable case class. Each stored
 * field carries a ModelProperty annotation naming its key in the model data. The companion apply
 * reads the same keys from a ModelData, each with its expected type, and passes the id and
 * LazyContainer through unchanged. The parameter mappings are nested
 * ModelJavaScriptActionParameterMapping elements.
 */
package com.dravivo.model.microflows

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelJavaScriptActionCallAction(override val id: UUID, @(ModelProperty @field)(name = "JavaScriptAction") javaScriptAction: String, @(ModelProperty @field)(name = "ParameterMappings", elementType = classOf[ModelJavaScriptActionParameterMapping]) parameterMappings: IndexedSeq[ModelJavaScriptActionParameterMapping], @(ModelProperty @field)(name = "UseReturnVariable") useReturnVariable: Boolean, @(ModelProperty @field)(name = "OutputVariableName") outputVariableName: String, @(ModelProperty @field)(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType, override val container: LazyContainer) extends ModelMicroflowAction

object ModelJavaScriptActionCallAction {
  /**
   * The key strings here must match the annotation names on the constructor; a rename has to
   * change both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJavaScriptActionCallAction = new ModelJavaScriptActionCallAction(id = id,
      javaScriptAction = data[String]("JavaScriptAction"), parameterMappings = data[IndexedSeq[ModelJavaScriptActionParameterMapping]]("ParameterMappings"),
      useReturnVariable = data[Boolean]("UseReturnVariable"), outputVariableName = data[String]("OutputVariableName"),
      errorHandlingType = data[ModelErrorHandlingType]("ErrorHandlingType"), container = container)
}
