/*
 * Builds a settings part from an id and container; its factory takes model data but reads none.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelJarDeploymentSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelJarDeploymentSettings(id, container)
}

case class ModelJarDeploymentSettings(id: UUID, container: LazyContainer) extends ModelProjectSettingsPart
