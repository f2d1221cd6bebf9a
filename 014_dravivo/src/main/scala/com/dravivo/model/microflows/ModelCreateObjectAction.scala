/*
 * Holds the stored settings of a create-object microflow action: entity, output variable name,
 * member changes, refresh flag, commit mode and error handling type, plus id and lazy container.
 * Each stored field names its key through ModelProperty, and the companion apply fills an instance
 * by reading those same keys from ModelData.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelProperty, ModelData}

case class ModelCreateObjectAction(id: UUID,
                                   @ModelProperty(name="Entity") entity: String,
                                   @ModelProperty(name="VariableName") outputVariableName: String,
                                   @ModelProperty(name="Items", elementType = classOf[ModelMemberChange]) items: IndexedSeq[ModelMemberChange],
                                   @ModelProperty(name="RefreshInClient") refreshInClient: Boolean,
                                   @ModelProperty(name="Commit") commit: ModelCommitEnum,
                                   @ModelProperty(name="ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   container: LazyContainer) extends ModelChangeMembersAction

object ModelCreateObjectAction {

  /**
   * Each key is read as its field's declared type, and the keys repeat the annotation names, so
   * renaming one means renaming the other.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCreateObjectAction = {
    new ModelCreateObjectAction(id,
      data[String]("Entity"),
      data[String]("VariableName"),
      data[IndexedSeq[ModelMemberChange]]("Items"),
      data[Boolean]("RefreshInClient"),
      data[ModelCommitEnum]("Commit"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container)
  }

}
