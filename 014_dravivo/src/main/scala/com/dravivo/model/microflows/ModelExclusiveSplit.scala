/*
 * Builds an exclusive-split microflow object by reading its split condition, caption and
 * error-handling type from a model record by property name, together with the identifier and lazy
 * container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ LazyContainer, ModelData, ModelProperty }

object ModelExclusiveSplit {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelExclusiveSplit(
      id,
      data("SplitCondition"),
      data("Caption"),
      data("ErrorHandlingType"),
      container
    )
}

case class ModelExclusiveSplit(
    id: UUID,
    @ModelProperty(name = "SplitCondition")
    splitCondition: ModelSplitCondition,
    @ModelProperty(name = "Caption")
    caption: String,
    @ModelProperty(name = "ErrorHandlingType")
    errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
  ) extends ModelMicroflowObject
