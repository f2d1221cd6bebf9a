/*
 * Models a change-object microflow action as a case class whose fields carry the property names
 * they are stored under, with a factory building it from stored data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelChangeObjectAction(id: UUID,
                                 @ModelProperty(name = "ChangeVariableName") changeVariableName: String,
                                 @ModelProperty(name = "Items", elementType = classOf[ModelMemberChange]) items: IndexedSeq[ModelMemberChange],
                                 @ModelProperty(name = "RefreshInClient") refreshInClient: Boolean,
                                 @ModelProperty(name="Commit") commit: ModelCommitEnum,
                                 @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                 container: LazyContainer) extends ModelChangeMembersAction
object ModelChangeObjectAction {
  /**
   * Reads each field from data under the name its ModelProperty annotation declares, so both names
   * must stay in step; id and container are passed through.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelChangeObjectAction = {
    ModelChangeObjectAction(id, data("ChangeVariableName"),
      data("Items"), data("RefreshInClient"),
      data("Commit"),
      data("ErrorHandlingType"),
      container)
  }
}
