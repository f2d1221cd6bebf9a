/*
 * Builds an association element from stored model data. Each field is read through ModelData under
 * the key that its ModelProperty annotation names, and the results go to the case class together
 * with the container. The case class supplies every member that ModelAssociationBase declares,
 * plus the child end.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

object ModelAssociation {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAssociation = ModelAssociation(id,
    data[ModelEntity]("ChildPointer"),
    data[UUID]("GUID"),
    data[ModelAssociationType]("Type"),
    data[ModelAssociationOwner]("Owner"),
    data[ModelAssociationDeleteBehavior]("DeleteBehavior"),
    data[ModelEntity]("ParentPointer"),
    data[String]("QualifiedName"),
    data[String]("UnqualifiedName"),
    data[Option[ModelAssociationSource]]("Source"),
    data[ModelNavigability]("Navigability"),
    container)
}

/**
 * Only the two entity ends carry isPointer=true in their annotations. The GUID key feeds
 * dataStorageGuid, and Source is the one field typed as an Option. The type member needs backticks
 * because type is a Scala keyword.
 */
case class ModelAssociation(id: UUID,
                            @ModelProperty(name="ChildPointer",isPointer=true) child: ModelEntity,
                            @ModelProperty(name="GUID") dataStorageGuid: UUID,
                            @ModelProperty(name="Type") `type`: ModelAssociationType,
                            @ModelProperty(name="Owner") owner: ModelAssociationOwner,
                            @ModelProperty(name="DeleteBehavior") deleteBehavior: ModelAssociationDeleteBehavior,
                            @ModelProperty(name="ParentPointer",isPointer=true) parent: ModelEntity,
                            @ModelProperty(name="QualifiedName") qualifiedName: String,
                            @ModelProperty(name="UnqualifiedName") unqualifiedName: String,
                            @ModelProperty(name="Source") source: Option[ModelAssociationSource],
                            @ModelProperty(name="Navigability") navigability: ModelNavigability,
                            container: LazyContainer) extends ModelAssociationBase
