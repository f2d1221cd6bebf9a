/*
 * Represents a microflow action that changes a list variable, built by the companion factory from
 * stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelChangeListAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelChangeListAction = {
    // Reads four keyed entries in constructor order; Value is read as Option[String], so the
    // action may hold no value at all.
    ModelChangeListAction(
      id,
      data[String]("ChangeVariableName"),
      data[Option[String]]("Value"),
      data[ModelChangeListActionType]("Type"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container)
  }
}

case class ModelChangeListAction(
  id: UUID,
  @ModelProperty(name="ChangeVariableName") changeVariableName: String,
  @ModelProperty(name="Value") value: Option[String],
  @ModelProperty(name="Type") `type`: ModelChangeListActionType,
  @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer
) extends ModelMicroflowAction
