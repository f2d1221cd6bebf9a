/*
 * Builds a remote association source from stored model data: the companion's apply reads each
 * value from ModelData under a property name, and the case class records those same names in its
 * ModelProperty annotations, so the two lists must stay in step.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.domainmodels.{ModelNavigability, ModelRemoteAssociationSource}
import com.dravivo.modelstorage._

object ModelODataRemoteAssociationSource {

  /**
   * Each value is read by key and typed at the call, so "CreatableFromChildRuntime" yields a
   * Boolean for creatableFromChild; id and container pass through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataRemoteAssociationSource = new ModelODataRemoteAssociationSource(
    id,
    data[String]("RemoteParentNavigationProperty"),
    data[String]("RemoteChildNavigationProperty"),
    data[ModelNavigability]("Navigability2"),
    data[Boolean]("UpdatableFromParentRuntime"),
    data[Boolean]("UpdatableFromChildRuntime"),
    data[Boolean]("CreatableFromParentRuntime"),
    data[Boolean]("CreatableFromChildRuntime"),
    container
  )
}

/**
 * Annotation names, not field names, are the stored keys: updatableFromParent is stored as
 * "UpdatableFromParentRuntime", and renaming a field leaves its key untouched.
 */
case class ModelODataRemoteAssociationSource(id: UUID,
                                             @ModelProperty(name = "RemoteParentNavigationProperty") remoteParentNavigationProperty: String,
                                             @ModelProperty(name = "RemoteChildNavigationProperty") remoteChildNavigationProperty: String,
                                             @ModelProperty(name = "Navigability2") navigability2: ModelNavigability,
                                             @ModelProperty(name = "UpdatableFromParentRuntime") updatableFromParent: Boolean,
                                             @ModelProperty(name = "UpdatableFromChildRuntime") updatableFromChild: Boolean,
                                             @ModelProperty(name = "CreatableFromParentRuntime") creatableFromParent: Boolean,
                                             @ModelProperty(name = "CreatableFromChildRuntime") creatableFromChild: Boolean,
                                             container: LazyContainer) extends ModelRemoteAssociationSource
