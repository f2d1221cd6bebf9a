/*
 * Defines a push-to-client microflow action and its factory, which reads the data variable name
 * and error handling type from stored model data.
 */
package com.dravivo.webui.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import scala.annotation.meta.field

object ModelPushToClientAction {
  /**
   * Key strings here mirror the ModelProperty names on the case class fields; id and container
   * pass through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelPushToClientAction(
    id,
    data[String]("DataVariableName"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}

case class ModelPushToClientAction(id: UUID,
                                  @(ModelProperty @field)(name = "DataVariableName") dataVariableName: String,
                                  @(ModelProperty @field)(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                  container: LazyContainer) extends ModelMicroflowAction
