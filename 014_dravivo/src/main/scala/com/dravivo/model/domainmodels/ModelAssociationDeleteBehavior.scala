/*
 * Says what happens when either end of an association is deleted, with an optional error message
 * for the parent side and for the child side. The companion builds it from stored property data.
 * The id and container are supplied by the caller.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

/**
 * The two delete behaviours and the two optional error messages are annotated with the property
 * names under which the companion reads them.
 */
case class ModelAssociationDeleteBehavior(id: UUID,
                                          @ModelProperty(name = "ParentDeleteBehavior") parentDeleteBehavior: ModelDeletingBehavior,
                                          @ModelProperty(name = "ChildDeleteBehavior") childDeleteBehavior: ModelDeletingBehavior,
                                          @ModelProperty(name = "ParentErrorMessage") parentErrorMessage: Option[ModelText],
                                          @ModelProperty(name = "ChildErrorMessage") childErrorMessage: Option[ModelText],
                                          container: LazyContainer) extends ModelElement

object ModelAssociationDeleteBehavior {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelAssociationDeleteBehavior(
    id,
    data[ModelDeletingBehavior]("ParentDeleteBehavior"),
    data[ModelDeletingBehavior]("ChildDeleteBehavior"),
    data[Option[ModelText]]("ParentErrorMessage"),
    data[Option[ModelText]]("ChildErrorMessage"),
    container
  )
}
