/*
 * Holds a microflow rollback action as a case class whose annotated fields carry their stored
 * property names, and builds one from a ModelData record through the companion apply, passing the
 * id and container through unchanged.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID
import scala.annotation.meta.field

case class ModelRollbackAction(
  id:                 UUID,
  @(ModelProperty @field)(name = "RollbackVariableName")
  rollbackVariableName:     String,
  @(ModelProperty @field)(name = "RefreshInClient")
  refreshInClient:    Boolean,
  @(ModelProperty @field)(name = "ErrorHandlingType")
  errorHandlingType:  ModelErrorHandlingType,
  override val container: LazyContainer
)
  extends ModelMicroflowAction
object ModelRollbackAction {
  /**
   * Reads each property under the same key its field annotation names, so renaming a key means
   * changing both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRollbackAction = {
      ModelRollbackAction(
        id,
        data[String]("RollbackVariableName"),
        data[Boolean]("RefreshInClient"),
        data[ModelErrorHandlingType]("ErrorHandlingType"),
        container
      )
  }
}
