/*
 * Models a microflow action that calls a Java action. The companion factory builds it from stored
 * model data by reading each annotated property from a ModelData by key. The container is passed
 * through unchanged.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.model.queues.ModelQueueSettings
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Each ModelProperty name is the stored key, not the field name: outputVariableName is stored
 * under ResultVariableName, and container carries no annotation.
 */
case class ModelJavaActionCallAction(
  id: UUID,
  @ModelProperty(name = "JavaAction")
  javaAction: Option[String],
  @ModelProperty(name = "QueueSettings")
  queueSettings: Option[ModelQueueSettings],
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelJavaActionParameterMapping])
  parameterMappings: IndexedSeq[ModelJavaActionParameterMapping],
  @ModelProperty(name = "ResultVariableName")
  outputVariableName: String,
  @ModelProperty(name = "ErrorHandlingType")
  errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer
) extends ModelMicroflowAction

object ModelJavaActionCallAction {
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelJavaActionCallAction =
    // The string keys here must match the annotation names above, and the type argument of each
    // apply call sets how the value is read, such as Option[String] for JavaAction.
    new ModelJavaActionCallAction(
      id,
      data.apply[Option[String]]("JavaAction"),
      data.apply[Option[ModelQueueSettings]]("QueueSettings"),
      data.apply[IndexedSeq[ModelJavaActionParameterMapping]]("ParameterMappings"),
      data.apply[String]("ResultVariableName"),
      data.apply[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}
