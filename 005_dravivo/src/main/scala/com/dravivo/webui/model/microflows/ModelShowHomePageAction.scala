/*
 * Defines a show-home-page microflow action whose only stored property is its error handling type,
 * built from model data by the companion's apply.
 */
package com.dravivo.webui.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import scala.annotation.meta.field

object ModelShowHomePageAction {
  /**
   * The key read here must match the field's ModelProperty name, while id and container come from
   * the caller.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelShowHomePageAction(
      id,
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}

case class ModelShowHomePageAction(id: UUID,
                                   @(ModelProperty @field)(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   container: LazyContainer) extends ModelMicroflowAction
