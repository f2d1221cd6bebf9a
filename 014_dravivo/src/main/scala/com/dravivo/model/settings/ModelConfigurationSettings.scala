/*
 * Represents the configuration part of the project settings, carrying just its identifier and lazy
 * container, built through the companion's three-argument factory.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData

case class ModelConfigurationSettings(val id: UUID, val container: LazyContainer)
    extends ModelProjectSettingsPart

object ModelConfigurationSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConfigurationSettings = {
    ModelConfigurationSettings(id, container)
  }
}
