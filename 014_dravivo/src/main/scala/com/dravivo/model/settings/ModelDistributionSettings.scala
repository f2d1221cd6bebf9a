/*
 * Represents the distribution part of the project settings, storing only its identifier and lazy
 * container, created through the companion's three-argument apply factory.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData

case class ModelDistributionSettings(val id: UUID, val container: LazyContainer)
    extends ModelProjectSettingsPart

object ModelDistributionSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDistributionSettings = {
    ModelDistributionSettings(id, container)
  }
}
