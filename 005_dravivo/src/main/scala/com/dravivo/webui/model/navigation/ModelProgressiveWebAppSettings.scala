/*
 * Builds a model element that holds two progressive web app switches, read by property name from
 * stored model data and paired with the element's id and lazy container.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage.LazyContainer
import java.util.UUID
import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty

object ModelProgressiveWebAppSettings {
  /**
   * The keys read here must stay identical to the ModelProperty names on the case class fields, or
   * the two sides stop matching.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelProgressiveWebAppSettings = {
    ModelProgressiveWebAppSettings(
      id,
      data[Boolean]("Precaching"),
      data[Boolean]("InstallPrompt"),
      container
    )
  }
}

case class ModelProgressiveWebAppSettings(
  id:                      UUID,
  @ModelProperty(name = "Precaching") precaching:      Boolean,
  @ModelProperty(name = "InstallPrompt") installPrompt: Boolean,
  container:               LazyContainer) extends ModelElement
