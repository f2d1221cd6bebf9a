/*
 * Builds an association retrieve source: the companion factory reads three string properties by
 * key from stored model data and passes them, with the id and container, to the case class.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelAssociationRetrieveSource {
  /**
   * Argument order matters: the values of StartVariableName, AssociationId and Type fill
   * startVariableName, association and dataType in that order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAssociationRetrieveSource = {
    new ModelAssociationRetrieveSource(
      id,
      data.apply[String]("StartVariableName"),
      data.apply[String]("AssociationId"),
      data.apply[String]("Type"),
      container
    )
  }
}
case class ModelAssociationRetrieveSource(
  id: UUID,
  @ModelProperty(name = "StartVariableName")
  startVariableName:                                 String,
  @ModelProperty(name = "AssociationId")
  association:                                       String,
  @ModelProperty(name = "Type")
  dataType:                                          String,
  container:                                         LazyContainer)
    extends ModelRetrieveSource {}
