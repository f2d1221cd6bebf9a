/*
 * Models an integration project settings part as only an id and a lazy container, with a companion
 * factory taking the same three-argument shape as other model loaders.
 */
package com.dravivo.integration.model.settings

import java.util.UUID

import com.dravivo.model.settings.ModelProjectSettingsPart
import com.dravivo.modelstorage.{LazyContainer, ModelData}

case class ModelIntegrationProjectSettingsPart(id: UUID, container: LazyContainer) extends ModelProjectSettingsPart

object ModelIntegrationProjectSettingsPart {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelIntegrationProjectSettingsPart = {
    ModelIntegrationProjectSettingsPart(id, container)
  }

}
