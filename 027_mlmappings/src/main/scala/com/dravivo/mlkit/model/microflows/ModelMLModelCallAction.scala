/*
 * Model element for an ML model call inside a microflow. The case class keeps the mapping
 * document, the input and output variable names and the error handling. The @field meta-annotation
 * puts ModelProperty on the generated fields, not on the constructor parameters. The companion
 * builds the element from the ModelData read for one element.
 */
package com.dravivo.mlkit.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID
import scala.annotation.meta.field

/** A microflow action that runs the ML model of a mapping document on an object and stores the output object. */
case class ModelMLModelCallAction(
    id: UUID,
    @(ModelProperty @field)(name = "MappingDocument") mappingDocument: String,
    @(ModelProperty @field)(name = "InputVariableName") inputVariableName: String,
    @(ModelProperty @field)(name = "OutputVariableName") outputVariableName: String,
    @(ModelProperty @field)(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
) extends ModelMicroflowAction

object ModelMLModelCallAction {
  /**
   * Reads each property under the key its field's annotation names, and passes id and container
   * through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMLModelCallAction =
    ModelMLModelCallAction(
      id,
      data[String]("MappingDocument"),
      data[String]("InputVariableName"),
      data[String]("OutputVariableName"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}
