/*
 * Models a microflow commit action as a case class that holds four stored settings alongside its
 * id and container. A companion factory fills those settings from ModelData by property key.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelCommitAction(id: UUID,
                             @ModelProperty(name = "WithEvents")
                             withEvents: Boolean,
                             @ModelProperty(name = "CommitVariableName")
                             commitVariableName: String,
                             @ModelProperty(name = "RefreshInClient")
                             refreshInClient: Boolean,
                             @ModelProperty(name = "ErrorHandlingType")
                             errorHandlingType: ModelErrorHandlingType,
                             container: LazyContainer)
  extends ModelMicroflowAction

object ModelCommitAction {
  /**
   * Builds the action from stored data, reading each setting under the key named in its field's
   * ModelProperty annotation. The values are passed by position, so their order must match the
   * constructor's.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelCommitAction(id,
                          data[Boolean]("WithEvents"),
                          data[String]("CommitVariableName"),
                          data[Boolean]("RefreshInClient"),
                          data[ModelErrorHandlingType]("ErrorHandlingType"),
                          container)
}
