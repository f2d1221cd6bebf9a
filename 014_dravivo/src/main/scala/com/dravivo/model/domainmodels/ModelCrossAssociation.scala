/*
 * Describes an association between model entities whose fields carry @ModelProperty storage names,
 * and builds it from stored ModelData by reading each field under that same name. The id and
 * LazyContainer are not read from the data; they are passed through as given.
 */
package com.dravivo.model.domainmodels

import java.util.UUID
import com.dravivo.modelstorage._

case class ModelCrossAssociation(
  id: UUID,
  @ModelProperty(name = "Child") child: String,
  @ModelProperty(name = "GUID") dataStorageGuid: UUID,
  @ModelProperty(name = "Type") `type`: ModelAssociationType,
  @ModelProperty(name = "Owner") owner: ModelAssociationOwner,
  @ModelProperty(name = "DeleteBehavior") deleteBehavior: ModelAssociationDeleteBehavior,
  @ModelProperty(name = "ParentPointer", isPointer = true) parent: ModelEntity,
  @ModelProperty(name = "QualifiedName") qualifiedName: String,
  @ModelProperty(name = "UnqualifiedName") unqualifiedName: String,
  @ModelProperty(name = "Source") source: Option[ModelAssociationSource],
  @ModelProperty(name = "Navigability") navigability: ModelNavigability,
  container: LazyContainer
    ) extends ModelAssociationBase
object ModelCrossAssociation {
  /**
   * Overloads the generated twelve-argument apply. Each string key must equal its field's
   * annotation name, so renaming a property means changing both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCrossAssociation = new ModelCrossAssociation(
    id,
    data("Child"),
    data("GUID"),
    data("Type"),
    data("Owner"),
    data("DeleteBehavior"),
    data("ParentPointer"),
    data("QualifiedName"),
    data("UnqualifiedName"),
    data("Source"),
    data("Navigability"),
    container
  )
}
